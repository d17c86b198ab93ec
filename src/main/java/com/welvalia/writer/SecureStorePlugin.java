/*
 * Gives JavaScript a 32-byte master key that stays the same across restarts. getKey reads the
 * wrapped key from SharedPreferences and decrypts it with an AES-GCM key held in Android Keystore,
 * which getOrCreateWrapKey creates on first use. If nothing is stored, or the stored key cannot be
 * decrypted or has the wrong length, a new random key is generated, encrypted, stored and returned
 * in its place. The master key leaves as Base64 in the call result under "value".
 */
package com.welvalia.writer;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 本地安全存储 plugin。
 *
 * 设计：
 *   - JS 通过 getKey() 取一个稳定的 32 字节 master key（base64）
 *   - 同一设备跨重启稳定；卸载应用或清除数据后丢失
 *
 * 实现：
 *   - 用 Android Keystore 的 AES/GCM key (alias=novel_wrap_key) 包裹一个随机 32 字节 master
 *   - master key 的 iv+ciphertext 存在普通 SharedPreferences 里
 *   - Keystore key 本身不可导出；卸载丢失
 */
@CapacitorPlugin(name = "SecureStore")
public class SecureStorePlugin extends Plugin {

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String WRAP_ALIAS = "novel_wrap_key";
    private static final String PREFS = "novel_secure";
    private static final String PREF_IV = "mk_iv";
    private static final String PREF_CT = "mk_ct";
    /**
     * Sets the GCM tag length when decrypting, and is also the size in bits of the generated wrap
     * key.
     */
    private static final int TAG_BITS = 128;
    private static final int IV_LEN = 12;
    private static final int MASTER_LEN = 32;

    private final SecureRandom random = new SecureRandom();

    @PluginMethod
    public void getKey(PluginCall call) {
        try {
            Context ctx = getContext();
            // MODE_PRIVATE keeps the file limited to this app; it holds only the IV and
            // ciphertext, never the plain key.
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String ivB64 = sp.getString(PREF_IV, null);
            String ctB64 = sp.getString(PREF_CT, null);

            SecretKey wrap = getOrCreateWrapKey();

            byte[] masterKey = null;
            // Both stored values are needed; if only one is present, the code goes on to create a
            // new key.
            if (ivB64 != null && ctB64 != null) {
                try {
                    byte[] iv = decode(ivB64);
                    byte[] ct = decode(ctB64);
                    masterKey = unwrap(wrap, iv, ct);
                } catch (Exception e) {
                    // wrap key 被换掉 / 解不开 → 当作未初始化，重新生成
                    masterKey = null;
                }
            }
            // This branch also covers first use and unreadable data, so the value handed to JS
            // changes whenever it runs, because the new random key overwrites the stored one.
            if (masterKey == null || masterKey.length != MASTER_LEN) {
                masterKey = new byte[MASTER_LEN];
                random.nextBytes(masterKey);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is supplied because the wrap key requires randomized encryption; Keystore
                // picks the IV, and it is read back right after so it can be stored.
                c.init(Cipher.ENCRYPT_MODE, wrap);
                byte[] iv = c.getIV();
                // The ciphertext ends with the 16-byte GCM tag, so a 32-byte key becomes 48 bytes,
                // which is 64 Base64 characters.
                byte[] ct = c.doFinal(masterKey);
                // apply() writes in the background, and the key is returned without waiting for
                // the write to finish.
                sp.edit()
                        .putString(PREF_IV, encode(iv))
                        .putString(PREF_CT, encode(ct))
                        .apply();
            }

            JSObject ret = new JSObject();
            ret.put("value", encode(masterKey));
            call.resolve(ret);
        } catch (Exception err) {
            // Any failure, including Keystore errors, rejects the call with the exception message,
            // or with the class name if the message is null.
            call.reject("SecureStore.getKey 失败：" + (err.getMessage() == null ? err.getClass().getSimpleName() : err.getMessage()));
        }
    }

    private SecretKey getOrCreateWrapKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(ANDROID_KEYSTORE);
        // AndroidKeyStore needs load(null) before use; it takes no file or password.
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(WRAP_ALIAS, null);
        // If the alias is missing or holds something other than a secret key, the code falls
        // through and generates a new key under the same alias.
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                WRAP_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(TAG_BITS)
                .setRandomizedEncryptionRequired(true)
                .build();
        kg.init(spec);
        return kg.generateKey();
    }

    private byte[] unwrap(SecretKey k, byte[] iv, byte[] ct) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // If the wrap key has changed or the data is damaged, the tag check fails and doFinal
        // throws; getKey catches this and creates a new key.
        c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(TAG_BITS, iv));
        return c.doFinal(ct);
    }

    private static String encode(byte[] b) {
        // NO_WRAP keeps the output on one line; decode uses DEFAULT, which reads that form as
        // well.
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static byte[] decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }
}
