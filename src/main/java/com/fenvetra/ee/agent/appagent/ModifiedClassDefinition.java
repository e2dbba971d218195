package com.fenvetra.ee.agent.appagent;

/**
 * A class, by name, and the bytes it should be defined with.
 */
public class ModifiedClassDefinition {

    private final String className;
    private final byte[] classBytes;

    public ModifiedClassDefinition(String className, byte[] classBytes) {
        this.className = className;
        this.classBytes = classBytes;
    }

    public String getClassName() {
        return className;
    }

    public byte[] getClassBytes() {
        return classBytes;
    }

    @Override
    public String toString() {
        return "ModifiedClassDefinition[" + className + ", " + (classBytes == null ? 0 : classBytes.length) + " bytes]";
    }
}
