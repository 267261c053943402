// Stand-in for Minecraft's ServerData: a multiplayer server entry, its name and address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String f_105362_;
    public String f_105363_;

    public ServerData(String name, String ip) {
        this.f_105362_ = name;
        this.f_105363_ = ip;
    }
}
