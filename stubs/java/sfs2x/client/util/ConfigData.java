package sfs2x.client.util;

/**
 * Stand-in for the SmartFoxServer 2X client ConfigData. The stand-in client connects over plain
 * TCP to host:port; the UDP and BlueBox (HTTP tunnel) settings are kept but not used.
 */
public class ConfigData {

    private String host = "127.0.0.1";
    private int port = 9933;
    private String udpHost;
    private int udpPort;
    private boolean useBBox;
    private int httpPort;
    private boolean debug;
    private String zone;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * This stub only stores udpHost, udpPort, useBBox, httpPort and debug and has no getters for
     * them, unlike SmartFoxServer 2X ConfigData.
     */
    public void setUdpHost(String udpHost) {
        this.udpHost = udpHost;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    public void setUseBBox(boolean useBBox) {
        this.useBBox = useBBox;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }
}
