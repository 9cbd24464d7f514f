package com.lanlevio.camera;

public final class MathUtils {
	public static int MODE_ONE = 1;
	public static int MODE_TWO = 2;
	public static int MODE_THREE = 3;
	public static int MODE_FOUR = 4;


	// Maps value from [minVal, maxVal] onto [outMin, outMax], clamped to that range.
	public static float clampedLerp(float minVal, float maxVal, float outMin, float outMax, float value) {
		float p = maxVal - minVal;
		if (p == 0) {
			return outMin;
		}

		float v = (1F*(outMax - outMin)) * ((value - minVal) / (maxVal - minVal)) + outMin;
		// Clamping assumes outMin <= outMax; if reversed, every result ends up as outMin.
		if (v > outMax) {
			v = outMax;
		}
		if (v < outMin){
			v = outMin;
		}
		
		return  v;
	}


    public static String ipToString(int ip){
        StringBuffer sb = new StringBuffer("");
        sb.append(String.valueOf(ip & 0x000000ff));
        sb.append(".");
        // Masking before the shift leaves exactly one byte; ip >>> 24 keeps the top byte positive
        // for negative ints.
        sb.append(String.valueOf((ip & 0x0000ffff) >> 8));
        sb.append(".");
        sb.append(String.valueOf((ip & 0x00ffffff) >> 16));
        sb.append(".");
        sb.append(String.valueOf(ip >>> 24));
        return sb.toString();
    }
}
