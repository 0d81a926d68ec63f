// Stand-in for Minecraft's MouseHandler: written from the mod's calls, not the game's code.
package net.minecraft.client;

/** The mouse position in window pixels. */
public final class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPos(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
