/*
 * Static, stateless colour helpers: clamped linear interpolation, a piecewise curve fit from
 * colour temperature in kelvin to RGB, and replacing the HSV value of a colour.
 */
package smb.android.color;

import android.graphics.Color;

public class ColorUtils {
    /**
     * Maps x linearly from [xMin, xMax] onto [yMin, yMax] and clamps the result to that range,
     * returning yMin when xMin equals xMax. For example (0, 10, 100, 200, 5) gives 100 * (5 / 10)
     * + 100 = 150, and x = 20 gives 300, which is clamped to 200. If yMax is below yMin, the two
     * clamps run in turn and yMin is returned.
     */
    public static float interpolate(float xMin, float xMax, float yMin, float yMax, float x) {
        float detZero = 0;        //判断 xMin - xMax是否等于0.
        float detEq = 0;
        float detMax = 0;
        float result = 0;        //计算结果
        float varX = 0;        //计算值
        float varY = 0;        //计算值
        varX = xMax - xMin;
        varY = yMax - yMin;
        /**
         * 设置检查比较项，如果=0 用最小值
         */
        detZero = varX - 0x0000;
        /**
         * 第一步
         *    先进行基本的合法检查
         *
         */
        if (detZero == 0.0f)    /* 比较xMin与xMax是否相等 只要相等除数就没有意义 */
        {
            result = yMin;    /* 返回下限 yMin */
            return result;
        }

        /**
         * 第二步： 计算步骤
         */

        detEq = xMax - xMin;   /* x 的区间长度 */
        detMax = x - xMin;     /* x 相对 xMin 的偏移 */
        result = (varY * 1.0F)*(detMax / detEq) + yMin;   /* 计算结果 */

        /**
         *第三步： 结果值检查
         *   检查一下得出的结果在允许的范围内
         */
        if (result > yMax) /* 默认当前结果范围不能大于最大值 */
        {
            result = yMax;
        }
        if (result < yMin) /* 默认当前结果范围不能小于最小值 */
        {
            result = yMin;
        }
        return (result);

    }

    /**
     * Clamps kelvin to 1000..40000 and works in hundreds using integer division, so 6550 becomes
     * 65. At 66 or below, red is 255 and green is a log curve; above 66, red and green follow
     * power curves of (t - 60). Blue is 255 from 66 up, 0 at 19 or below, and a log curve of (t -
     * 10) in between. Each channel is truncated to int and clamped to 0..255. For example, 6500
     * gives t = 65, green 99.47 * ln 65 - 161.12 = 254 and blue 138.52 * ln 55 - 305.04 = 250, so
     * the result is rgb(255, 254, 250).
     */
    public static int kelvinToRgb(int kelvin) {
        if(kelvin < 1000) kelvin = 1000;
        if(kelvin > 40000) kelvin = 40000;
        int tmpKelvin = kelvin / 100;
        int red,green,blue;
        if(tmpKelvin <= 66) {
            red = 255;
        }else {
            float tmpCalc = tmpKelvin - 60;
            tmpCalc = 329.69873F * (float) Math.pow(tmpCalc, -0.13320475816726685);
            red = (int)tmpCalc;
            if(red < 0) red = 0;
            if(red > 255) red = 255;
        }
        if(tmpKelvin <= 66) {
            float tmpCalc = tmpKelvin;
            tmpCalc = 99.4708F * (float) Math.log(tmpCalc) - 161.11957F;
            green = (int)tmpCalc;
            if(green < 0) green = 0;
            if(green > 255) green = 255;
        }else {
            float tmpCalc = tmpKelvin - 60;
            tmpCalc = 288.12216F * (float) Math.pow(tmpCalc, -0.0755148492);
            green = (int)tmpCalc;
            if(green < 0) green = 0;
            if(green > 255) green = 255;
        }
        if(tmpKelvin >= 66) {
            blue = 255;
        }else if(tmpKelvin <= 19){
            blue = 0;
        }else {
            float tmpCalc = tmpKelvin - 10;
            tmpCalc = 138.51773F * (float) Math.log(tmpCalc) - 305.0448F;
            blue = (int)tmpCalc;
            if(blue < 0) blue = 0;
            if(blue > 255) blue = 255;
        }
        return Color.rgb(red,green,blue);
    }

    /**
     * Hue and saturation are kept and brightness replaces V on the 0..1 scale. The result is
     * opaque, because HSVToColor(float[]) sets alpha to 0xFF.
     */
    public static int withBrightness(int color, float brightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = brightness;
        return Color.HSVToColor(hsv);
    }

}
