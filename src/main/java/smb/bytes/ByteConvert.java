/*
 * Little-endian conversions between integers and byte arrays, plus lowercase hex formatting, all
 * static. The reading methods use only the first two or four bytes and throw
 * ArrayIndexOutOfBoundsException on shorter arrays.
 */
package smb.bytes;

public class ByteConvert {
     public static int bytesToShort(byte[] bytes)
     {
         // Low byte first, and the mask keeps the result unsigned, so {0x34, 0x12} gives 0x1234
         // and {0xFF, 0xFF} gives 65535.
         return (bytes[0]&0xff) | ((bytes[1]<<8)&0xff00);
     }

         //整形转换成字节数组，低字节在前
     public static byte[] intToBytes(int num) {
         byte[] byteNum = new byte[4];
         for (int ix = 0; ix < byteNum.length;++ix) {
             // Each pass keeps the low byte and then shifts; 0x12345678 gives {0x78, 0x56, 0x34,
             // 0x12}.
             byteNum[ix] = new Integer((num & 0xff)).byteValue();
             num >>= 8;
         }
         return byteNum;
     }

         //将从字节流中提取字节转换成int
     public static int bytesToInt(byte[] byteNum)
     {
         // Reverses the first four bytes into big-endian order and shifts them in, undoing
         // intToBytes, so {0x78, 0x56, 0x34, 0x12} gives 0x12345678.
         int num = 0;
         byte[] r_byteNum = new byte[4];
         for(int j = 0;j<=3; ++j)
         {
             r_byteNum[j] = byteNum[3 - j];
         }

         for (int ix = 0; ix < 4;++ix) {
             num <<= 8;
             num |= (r_byteNum[ix] & 0xff);
         }
         return num;
     }

     public static byte[] shortToBytes(int l) {
         byte[] sbuf = new byte[2];
         // Only the low 16 bits of l survive, low byte at index 0.
         sbuf[1] = (byte) ((l >> 8) & 0xff);
         sbuf[0] = (byte) (l & 0xff);
         return sbuf;
     }

     public static String bytesToHex(byte[] data) {
         String tmp = "";
         StringBuilder str = new StringBuilder(tmp);
         String str_tmp;

         // Null or empty input returns null rather than an empty string.
         if (data == null || data.length <= 0) {
             return null;
         }
         for (int i = 0; i < data.length; i++) {
             str_tmp = Integer.toHexString(data[i] & 0xFF);
             // Pads one-digit values so each byte gives two lowercase digits, e.g. {0x0A, 0xFF}
             // gives "0aff".
             if (str_tmp.length() < 2)
                 str.append(0);
             str.append(str_tmp);
         }

         return str.toString();
     }
 }
