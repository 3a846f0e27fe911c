/*
 * Lists the release channels, each carrying a string value equal to its constant name.
 */
package app.settings2;

public enum ReleaseChannel {
    ALPHA("ALPHA"),
    BETA("BETA"),
    STABLE("STABLE");

    private final String channelValue;

    ReleaseChannel(String channelValue) {
        this.channelValue = channelValue;
    }

    public String getValue() {
        return channelValue;
    }

}
