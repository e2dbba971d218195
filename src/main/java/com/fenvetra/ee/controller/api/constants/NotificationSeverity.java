/*
 * Notification severities; INFO is the only constant declared.
 */
package com.fenvetra.ee.controller.api.constants;

public enum NotificationSeverity {
    INFO
}
