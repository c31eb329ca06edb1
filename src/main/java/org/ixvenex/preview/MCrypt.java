/*
 * Decrypts two AES-encrypted resources bundled on the classpath and writes the plain text as
 * boules.xml and but.xml into the given directory, replacing any earlier copies. The no-argument
 * form writes to the public Downloads directory. CameraPreview and Preview pass the app-private
 * "cascade" directory. Each resource is read through its own cipher stream and copied in small
 * chunks.
 */
package org.ixvenex.preview;

import android.annotation.TargetApi;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class MCrypt {
    public MCrypt(){
    }
    
    @TargetApi(19) public void decrypt() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
    	decrypt(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS));
    }

    public void decrypt(File dir) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
    	// The key bytes come from this string in the platform default charset.
    	String password="PLACEHOLDER_KEY_";
    	
    	InputStream fis = this.getClass().getClassLoader().getResourceAsStream("res/raw/encryptedboules.xml");
    	File file= new File(dir, "boules.xml");
		// The output file is created or truncated here, before any decryption takes place.
		FileOutputStream fos = new FileOutputStream(file);
		
		InputStream fisbut = this.getClass().getClassLoader().getResourceAsStream("res/raw/encryptbut.xml");
		Log.d("myTag", "This is my message: two ");
    	File filebut= new File(dir, "but.xml");
		FileOutputStream fosbut = new FileOutputStream(filebut);
		Log.d("myTag", "This is my message: four  ");

        SecretKeySpec skeySpec = new SecretKeySpec(password.getBytes(), "AES");
        // "AES" without a mode or padding uses the provider's default transformation.
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, skeySpec);
        
        CipherInputStream cis = new CipherInputStream(fis, c);
        // Both streams share one Cipher, so the first is read to the end and closed before the
        // second starts.
        CipherInputStream cisbut = new CipherInputStream(fisbut, c);
        // Copies in 8-byte chunks. read returns the number of bytes decrypted, which may be 0, and
        // returns -1 at the end of the stream.
        byte[] b = new byte[8];  
        int i = 0;  
        while((i = cis.read(b)) != -1) {
        	fos.write(b,0,i);
        }
        fos.flush();
        fos.close(); 
        cis.close();
        
        byte[] bbut = new byte[8];  
        int ibut = 0;  
        while((ibut = cisbut.read(bbut)) != -1) {
        	fosbut.write(bbut,0,ibut);
        }
        fosbut.flush();
        fosbut.close(); 
        cisbut.close();
    }

}
