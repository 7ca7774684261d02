package com.qualenix.utils;

import android.graphics.Color;

/**
 * Colour stored both as a packed ARGB int and as 0 to 1 float channels; writeTo always writes
 * type 0 with both forms.
 */
public class UIColor implements XmlSerializable {
    public UIColor(int value) {
        color = value;
        // Channels are divided by 255, so 0xFF804020 gives red 0.5, green 0.25, blue 0.125, alpha
        // 1.
        red = Color.red(color) / 255.0f;
        green = Color.green(color) / 255.0f;
        blue = Color.blue(color) / 255.0f;
        alpha = Color.alpha(color) / 255.0f;
    }
    @Override
    public void writeTo(XmlElement element) {
        element.setInt(0,"ColorType");
        element.setFloat(red,"R");
        element.setFloat(green,"G");
        element.setFloat(blue,"B");
        element.setFloat(alpha,"A");
        element.setInt(color,"IntEncoded");
    }
    private float red, green, blue, alpha;
    public int color = 0xFFFFFFFF;

    public UIColor(XmlElement element) {
        int type = element.getInt("ColorType");
        switch (type) {
            case 1: //white
            {
                float w = element.getFloat("W");
                float a = element.getFloatOrDefault("A",1.0f);
                red = green = blue = w;
                alpha = a;

                // Truncates rather than rounds: W 0.5 gives 127, not 128.
                int iw = (int)(w * 255.0f);
                int ia = (int)(a * 255.0f);
                color = Color.argb(ia,iw,iw,iw);
            }
            break;
            case 2: //HSB
            {
                float h = element.getFloat("H");
                float s = element.getFloat("S");
                float v = element.getFloat("B");
                float a = element.getFloatOrDefault("A",1.0f);

                // Stored hue is 0 to 1 while HSVToColor expects degrees, so 0.5 becomes 180.
                float hue = h * 360.0f;
                color = Color.HSVToColor((int)(a * 255.0f),new float[]{hue,s,v});
                // The float channels hold the RGB of that colour, as writeTo writes them.
                red = Color.red(color) / 255.0f;
                green = Color.green(color) / 255.0f;
                blue = Color.blue(color) / 255.0f;
                alpha = a;
            }
            break;
            default:
            {
                // A missing IntEncoded returns -1, which is also opaque white 0xFFFFFFFF, so that
                // white falls back to the float channels.
                int intEncoded = element.getIntOrDefault("IntEncoded",-1);
                // Only the packed int is used here; the float channels stay 0, and writeTo would
                // then write zeros for them.
                if (intEncoded != -1)
                    color = intEncoded;
                else {
                    red = element.getFloat("R");
                    green = element.getFloat("G");
                    blue = element.getFloat("B");
                    alpha = element.getFloatOrDefault("A",1.0f);

                    int r = (int)(red * 255.0f);
                    int g = (int)(green * 255.0f);
                    int b = (int)(blue * 255.0f);
                    int a = (int)(alpha * 255.0f);
                    color = Color.argb(a,r,g,b);
                }
            }
        }
    }
}
