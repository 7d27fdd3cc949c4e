// Stand-in for the cargoman AES-128 library: Encrypt gives the Base64 text of the UTF-8 string
// encrypted with AES-128 under this stand-in's own key, which the API server stand-in shares.
package cargoman.aes128;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Aes128CargomanImpl {
    private static final byte[] KEY = "ktc-taxi-aes-key".getBytes();

    public String Encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.DEFAULT);
    }
}
