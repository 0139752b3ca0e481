/*
 * Holds one colony record: its database id, three coordinates and whether it is masked. The
 * position is fixed at construction; only the id and the masked flag have setters.
 */
package com.ixsania.colonycounter;

public class Colony {
    private long id;
    private double x, y, z;
    private boolean masked;

    public Colony(long colonyId, double xpos, double ypos, double zpos, boolean isMasked) {
        id = colonyId;
        x = xpos;
        y = ypos;
        z = zpos;
        masked = isMasked;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public boolean isMasked() {
        return masked;
    }

    public void setMasked(boolean maskedVal) {
        masked = maskedVal;
    }

    public void setId(long colonyId) {
        id = colonyId;
    }

    public long getId() {
        return id;
    }
}
