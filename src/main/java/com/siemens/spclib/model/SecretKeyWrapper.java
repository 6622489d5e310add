/*
 * Keeps an RSA key pair in the Android KeyStore under a caller-given alias and uses it to store
 * short strings encrypted in app-private files. The constructor generates the pair on first use
 * and reads it back, then holds one RSA/ECB/PKCS1Padding cipher that encrypt and decrypt
 * re-initialise on every call, so calls on one instance must not overlap across threads.
 * putEncryptedString encrypts and writes through putByteArray; getEncryptedString reads through
 * getByteArray and decrypts, and both catch exceptions and report false or null instead.
 */
package com.siemens.spclib.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/*
 * Creates / loads (by alias) an RSA key pair in the Android KeyStore and uses it
 * for encrypting and decrypting strings stored in private files.
 */
@SuppressWarnings("deprecation")
public class SecretKeyWrapper {
	private static final String AndroidKeyStore = "AndroidKeyStore";
	
	public final KeyPair keyPair;
	/**
	 * Shared by encrypt, decrypt and test; each calls init before use, switching the mode on this
	 * one object.
	 */
	public Cipher cipher;
	
	public SecretKeyWrapper(Context context, String alias) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
		KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
		// The Android KeyStore takes no stream or password, so load(null) just opens it.
		keyStore.load(null);

        // Only the first construction for an alias generates keys; later ones reuse the stored
        // pair.
        if (!keyStore.containsAlias(alias))
        	createKey(context, alias);
    	
        // Android KeyStore keys have no password, hence the null; the public key comes from the
        // self-signed certificate stored with the pair.
        PrivateKey privKey = (PrivateKey) keyStore.getKey(alias, null);
        PublicKey pubKey = keyStore.getCertificate(alias).getPublicKey();

        keyPair = new KeyPair(pubKey, privKey);
        
        //result not used
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("usesPaddingForKeyWrapper", false);
        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	}

    /**
     * Generates an RSA pair inside the Android KeyStore under the alias, with a self-signed
     * certificate (subject CN=alias, serial 1) valid from now for 100 years; the returned pair is
     * dropped because the constructor reads it back from the keystore.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static void createKey(Context context, String alias) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
    	
    	Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        end.add(Calendar.YEAR, 100);
    	
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=" + alias))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", AndroidKeyStore);
        kpGenerator.initialize(spec);
        kpGenerator.generateKeyPair();
    }

	/**
	 * Expects one block as produced by encrypt; wrong or corrupted bytes make doFinal throw.
	 */
	public String decrypt(byte[] bytes) throws UnsupportedEncodingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		byte[] decrypted = cipher.doFinal(bytes);
		String s = new String(decrypted, "utf-8");
		// encrypt() fills to 240 bytes with zeros, so everything from the first zero char is
		// dropped. A string of 240 UTF-8 bytes or more was cut to 240 and has none.
		int end = s.indexOf(0);
		return end < 0 ? s : s.substring(0, end); //cut off the zero padding
	}
	
	/**
	 * Example: "abc" gives 3 UTF-8 bytes plus 237 zero bytes; a 300-byte string loses its last 60
	 * bytes before encryption.
	 */
	public byte[] encrypt(String s) throws UnsupportedEncodingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
		//pad with zeros or cut to 240 bytes so the input fits the key size
		byte[] bytes = Arrays.copyOfRange(s.getBytes("utf-8"), 0, 240);
		return cipher.doFinal(bytes);
	}
	
	/**
	 * Diagnostic that round-trips a fixed value padded to each length from 240 to 259 and logs the
	 * outcome per length; exceptions, such as lengths the cipher rejects, are logged and the loop
	 * continues.
	 */
	public void test() {
		for (int i = 240; i < 260; i++) {
			try {
				// test repeatedly
				cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
				String testValue = "blabla_password_blabla?öä_abcdeABCDE";
				byte[] bytes = Arrays.copyOfRange(testValue.getBytes("utf-8"), 0, i);
				byte[] encrypted = cipher.doFinal(bytes);

				cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());

				byte[] decrypted = cipher.doFinal(encrypted); //IllegalBlockSizeException, IllegalStateException, BadPaddingException
				
				String s = new String(decrypted, "utf-8");
				s = s.substring(0, s.indexOf(0));
				if (s.equals(testValue))
					Log.e("test", "Success for length " + i);
				else
					Log.e("test", "Fails for length " + i);
			} catch (Exception e) {
				Log.e("test", "Got exception for length " + i + ", " + e);
			}
		}
	}

	/**
	 * Reads a whole app-private file into memory in 128-byte chunks; returns null when the file is
	 * missing, unreadable or empty.
	 */
	public byte[] getByteArray(String file, Context context) {
		byte[] bytes = null;
		
		FileInputStream fis = null;
		ByteArrayOutputStream outStream = null;
		try {
			fis = context.openFileInput(file);
			outStream = new ByteArrayOutputStream();
	        byte[] buffer = new byte[128];
	        int len = 0;
	        while ( (len = fis.read(buffer)) != -1)
	        	outStream.write(buffer, 0, len);
	        if (outStream.size() > 0)
	        	bytes = outStream.toByteArray();
		} catch (Exception e) {
			Log.e("SPC", "Reading encrypted value failed with exception " + e.toString());
		} finally {
			// Each stream is closed in its own try, so a failure closing one still closes the
			// other.
			if (outStream != null)
				try {
					outStream.close();
		        } catch (IOException e) {}	
			if (fis != null)
				try {
		        	fis.close();
		        } catch (IOException e) {}	
		}

		return bytes;
	}

	/**
	 * Null means no value: missing or empty file, or a decryption failure.
	 */
	public String getEncryptedString(String file, Context context) {
		String result = null;
		
		try {
			byte[] ba = getByteArray(file, context);
			if (ba != null && ba.length > 0)
				result = decrypt(ba);
		} catch (Exception e) {
			Log.e("SPC", "Getting string failed with exception " + e.toString());
		}

		return result;
	}

	/**
	 * Writes in MODE_PRIVATE, replacing any earlier content; true once the write returned, and a
	 * failure while closing is ignored.
	 */
	public boolean putByteArray(String file, byte[] byteArray, Context context) {
		boolean result = false;
		
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(file, Context.MODE_PRIVATE);
			fos.write(byteArray);
			result = true;
		} catch (Exception e) {
			Log.e("SPC", "Saving byte array failed with exception " + e.toString());
		} finally {
			if (fos != null)
				try {
					fos.close();
		        } catch (IOException e) {}	
		}

		return result;
	}

	/**
	 * Encrypt then write; false covers both encryption and file errors.
	 */
	public boolean putEncryptedString(String file, String s, Context context) {
		boolean result = false;
		
		try {
			byte[] out = encrypt(s);
			result = putByteArray(file, out, context);
		} catch (Exception e) {
			Log.e("SPC", "Saving string failed with exception " + e.toString());
		}

		return result;
	}

	/**
	 * Returns the result of Context.deleteFile, false when nothing was deleted.
	 */
	public boolean remove(String file, Context context) {
		return context.deleteFile(file);
	}
	
}
