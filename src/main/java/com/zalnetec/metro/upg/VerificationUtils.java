/*
 * Checks a downloaded file before it is used: doFileMd5Check compares an MD5 of the file's bytes
 * with an expected hex string, doPackageCheck requires the archive's package name to equal the
 * running app's, and doSignatureCheck requires an MD5 over the archive's signing certificates to
 * equal one over the installed app's. A null or absent file, or an archive that cannot be parsed,
 * makes each check return false. doSignatureCheck is the exception for its own package: if that
 * lookup fails, it rethrows the error unchecked. The two private helpers build lowercase
 * 32-character hex digests with the same zero padding, so the public methods can compare them as
 * strings.
 */
package com.zalnetec.metro.upg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 各种校验的方法的封装
 * 
 */
public class VerificationUtils {

    /**
     * Algorithm name given to MessageDigest.getInstance for both the file digest and the signature
     * digest.
     */
    private static final String HASH_TYPE = "MD5";

    public static boolean doFileMd5Check(String verMD5, File file) {
        boolean ret = false;
        try {
            Log.d("Metro_Upgrade", "file.length " + file.length());
            // A missing file reports length 0, so it fails here before any hashing. A null file
            // throws inside the try and is caught as a failure.
            if (file.length() <= 0) return ret;
        } catch (Exception e) {
            return ret;
        }

        // 校验MD5
        if (!TextUtils.isEmpty(verMD5)) {
            String md5sw = getAlgorithmOfFile(file, HASH_TYPE);
            UpgUtils.log("VerificationUtils.verMD5 = " + verMD5 + " ,  file MD5 = " + md5sw);
            // Both sides are lowercased, so an expected value written in uppercase hex still
            // matches. A null digest, from a read error or a missing algorithm, fails the check.
            ret = md5sw != null && TextUtils.equals(md5sw.toLowerCase(), verMD5.toLowerCase());
        } else {
            UpgUtils.log("VerificationUtils.doFileMd5Check, no MD5, so pass : " + file.getAbsolutePath());
        }
        return ret;
    }

    public static boolean doPackageCheck(Context context, File file) {
        boolean ret = false;
        if (file == null || !file.exists()) return ret;

        String dexPath = file.getAbsolutePath();
        // Parses the file as a package archive without installing it; a null result means the file
        // could not be parsed as a package.
        PackageInfo netPakInfo = context.getPackageManager().getPackageArchiveInfo(dexPath, PackageManager.GET_SIGNATURES);
        UpgUtils.log("VerificationUtils.app PackageName=" + context.getPackageName() + ", APK packageName = "
                + (netPakInfo != null ? netPakInfo.packageName : null));
        // Passes only when the archive declares exactly this app's package name, so an archive for
        // any other package is rejected.
        if (null != netPakInfo && context.getPackageName().equals(netPakInfo.packageName)) ret = true;
        return ret;
    }

    public static boolean doSignatureCheck(Context context, File file) {
        boolean ret = false;
        if (file == null || !file.exists()) return ret;
        UpgUtils.log("VerificationUtils.doSignatureCheck : " + file.getAbsolutePath());

        String dexPath = file.getAbsolutePath();
        PackageInfo netPakInfo = context.getPackageManager().getPackageArchiveInfo(dexPath, PackageManager.GET_SIGNATURES);
        if (null != netPakInfo) {
            // 校验签名
            Signature[] apkSigns = netPakInfo.signatures;
            // All certificates of the archive are folded into one digest. Both sides must
            // therefore list the same certificates in the same order to match.
            String apkMD5 = getSignatureMD5(apkSigns);
            UpgUtils.log("VerificationUtils.download apk Signature MD5 : " + apkMD5);

            PackageManager pmt = context.getPackageManager();
            PackageInfo selfPkgInfo;
            try {
                selfPkgInfo = pmt.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException e) {
                // A failed lookup of this app's own package is rethrown as an unchecked exception
                // instead of returning false.
                throw new RuntimeException(e);
            }
            Signature[] selfSigns = selfPkgInfo.signatures;
            String selfMd5 = getSignatureMD5(selfSigns);
            UpgUtils.log("VerificationUtils.self Signature MD5 : " + selfMd5);
            ret = apkMD5 != null && TextUtils.equals(apkMD5.toLowerCase(), selfMd5.toLowerCase());
        }
        return ret;
    }

    @SuppressWarnings("resource")
    private static String getAlgorithmOfFile(File f, String algorithm) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
        }

        // Returns null when the algorithm is unavailable or the file is null or absent, and
        // doFileMd5Check treats null as a mismatch.
        if (md == null || null == f || !f.exists()) return null;

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            byte[] bytes = new byte[8192];

            int byteCount;
            // Reads in 8192-byte chunks until read returns -1 at end of file. Only byteCount bytes
            // of each chunk are hashed, so a short final read adds no stale bytes from the
            // previous chunk.
            while ((byteCount = fis.read(bytes)) > 0) {
                md.update(bytes, 0, byteCount);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read failure yields no hash
            return null;
        } finally {
            try {
                // Closing in finally releases the stream on both the success path and the
                // IOException path; a failure to close is only printed.
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Signum 1 makes the digest an unsigned number. toString(16) drops leading zeros, so a
        // digest starting with byte 0x0f gives 31 hex chars, and one 0 is prepended to reach 32.
        String hashtext = new BigInteger(1, md.digest()).toString(16);
        // Now we need to zero pad it if you actually want the full 32
        // chars.
        while (hashtext.length() < 32) {
            hashtext = "0" + hashtext;
        }
        return hashtext;
    }

    private static String getSignatureMD5(Signature[] signs) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(HASH_TYPE);
        } catch (NoSuchAlgorithmException e) {
        }

        // A null array yields null, while an empty array still yields the digest of no input.
        if (md == null || null == signs) return null;
        for (Signature sign : signs) {
            // Each certificate's encoded bytes are appended in array order, so reordering the
            // certificates changes the result.
            md.update(sign.toByteArray());
        }

        String hashtext = null;
        byte[] md5byte;
        md5byte = md.digest();
        BigInteger bi = new BigInteger(1, md5byte);
        hashtext = bi.toString(16);
        // Now we need to zero pad it if you actually want the full 32
        // chars.
        while (hashtext.length() < 32) {
            hashtext = "0" + hashtext;
        }
        return hashtext;
    }

}
