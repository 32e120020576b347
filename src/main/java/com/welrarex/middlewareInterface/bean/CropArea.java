/*
 * Immutable rectangle given by x, y, width and height, with a comma-separated text form that parse
 * reads back.
 */
package com.welrarex.middlewareInterface.bean;

/**
 * The part of the 640x480 frame that recognition looks at. toString and parse are each other's
 * inverse ("x,y,w,h").
 */
public class CropArea {
    private final int x;
    private final int y;
    private final int w;
    private final int h;

    public CropArea(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    @Override
    public String toString() {
        return x + "," + y + "," + w + "," + h;
    }

    /**
     * Spaces around each number are trimmed, so " 10, 20 ,300,200" parses to 10, 20, 300, 200.
     * Fewer than four parts throw ArrayIndexOutOfBoundsException, a part that is not a number
     * throws NumberFormatException, and a fifth part onward is ignored. No bounds are checked
     * against the frame.
     */
    public static CropArea parse(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        return new CropArea(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
    }
}
