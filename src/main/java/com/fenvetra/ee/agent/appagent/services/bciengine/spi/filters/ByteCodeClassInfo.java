package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * A class as its class file, when the engine sees it while it loads.
 */
public class ByteCodeClassInfo {

    private final String className;
    private final byte[] byteCode;

    public ByteCodeClassInfo(String className, byte[] byteCode) {
        this.className = className;
        this.byteCode = byteCode;
    }

    public String getClassName() {
        return className;
    }

    public byte[] getByteCode() {
        return byteCode;
    }

    @Override
    public String toString() {
        return className;
    }
}
