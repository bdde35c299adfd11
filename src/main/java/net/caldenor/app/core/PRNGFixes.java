package net.caldenor.app.core;

/**
 * Guards against the weak SecureRandom seeding of Android 4.1 to 4.3 (API 16 to 18).
 */
public final class PRNGFixes {

    /**
     * Only static members; not meant to be created.
     */
    private PRNGFixes() {
    }

    /**
     * The flaw only exists up to API 18. The app's minSdk is 21, so every device it runs on seeds
     * SecureRandom correctly and there is nothing to install.
     */
    public static void apply() {
    }
}
