/*
 * Encrypts and decrypts the whole content of an uploaded file with password-based encryption,
 * using one algorithm name for both the key factory and the cipher. getSalt makes the salt and
 * getKey turns a password into a key. encrypt and decrypt then run the cipher over the file bytes
 * in memory with that salt and 100 iterations. The result goes through a UUID-named file via
 * FileUtils and comes back as a new MultipartFile under the original name. Decrypting needs the
 * same salt and password that were used to encrypt, so callers must keep the salt alongside the
 * output.
 */
package com.calnelor.tower.fileclientsdk.utils;

import com.calnelor.tower.fileclientsdk.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class PbeUtils {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * getKey, encrypt and decrypt all look this name up, so changing it changes both key
     * derivation and the cipher together.
     */
    private static String ALGORITHM_PBE = "PBEWITHMD5andDES";

    @Autowired
    private FileUtils fileUtils;

    /**
     * 产生盐值
     *
     * @return 返回8个字节salt
     */
    public byte[] getSalt() {
        SecureRandom random = new SecureRandom();
        // Eight bytes is the salt length the DES-based PBE scheme expects.
        return random.generateSeed(8);
    }

    /**
     * 得到密钥
     *
     * @param password 口令密码
     * @return
     */
    public Key getKey(String password) {
        try {
            // 口令与密钥
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
            // The key spec holds only the password; salt and iteration count are supplied later at
            // cipher init.
            SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM_PBE);
            return factory.generateSecret(pbeKeySpec);
        } catch (NoSuchAlgorithmException e) {
            logger.error("NoSuchAlgorithmException error ", e);
        } catch (InvalidKeySpecException e) {
            logger.error("InvalidKeySpecException error ", e);
        }
        // Reached only after one of the two exceptions is logged, so a failure never returns null;
        // a null password throws NullPointerException earlier instead.
        throw new RuntimeException("获取密钥失败");
    }

    /**
     * 加密
     *
     * @param salt 盐值
     * @param key  密钥
     * @return 加密后的数据
     */
    public MultipartFile encrypt(byte[] salt, Key key, MultipartFile file) {
        String originalFilename = file.getOriginalFilename();
        // 临时文件用自己的名字：客户端文件名不作本地路径，并发调用也不共用一个文件
        String tempFileName = UUID.randomUUID().toString();
        FileInputStream fileInputStream = null;
        try {
            // The salt bytes and the count 100 must match between encrypt and decrypt, or
            // decryption fails or yields wrong bytes.
            PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, 100);
            Cipher cipher = Cipher.getInstance(ALGORITHM_PBE);
            cipher.init(Cipher.ENCRYPT_MODE, key, pbeParameterSpec);
            // The cipher pads to 8-byte blocks, so a 10-byte file becomes 16 bytes and a 16-byte
            // file becomes 24.
            byte[] result = cipher.doFinal(file.getBytes());
            fileInputStream = fileUtils.byteToFileInputStream(result, tempFileName);
            // MockMultipartFile reads the stream into memory in its constructor, which is why the
            // finally block can close the stream and delete the file afterwards.
            file = new MockMultipartFile(originalFilename, originalFilename, ContentType.APPLICATION_OCTET_STREAM.toString(), fileInputStream);
            return file;
        } catch (Exception e) {
            logger.error("error ", e);
            throw new RuntimeException(e);
        } finally {
            // Runs on both the return and the exception path.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    logger.error("IOException error ", e);
                }
            }
            // The relative name resolves against the working directory; isFile keeps a directory
            // of that name from being deleted.
            File deleteFile = new File(tempFileName);
            if (deleteFile.exists() && deleteFile.isFile()) {
                deleteFile.delete();
            }
        }
    }

    /**
     * 解密
     *
     * @param salt 盐值
     * @param key  密钥
     * @return 解密后的数据
     */
    public MultipartFile decrypt(byte[] salt, Key key, MultipartFile file) {
        String originalFilename = file.getOriginalFilename();
        // 临时文件用自己的名字：客户端文件名不作本地路径，并发调用也不共用一个文件
        String tempFileName = UUID.randomUUID().toString();
        FileInputStream fileInputStream = null;
        try {
            PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, 100);
            Cipher cipher = Cipher.getInstance(ALGORITHM_PBE);
            cipher.init(Cipher.DECRYPT_MODE, key, pbeParameterSpec);
            // Input whose length is not a multiple of 8, or a wrong salt or password, usually
            // makes doFinal throw here.
            byte[] result = cipher.doFinal(file.getBytes());
            fileInputStream = fileUtils.byteToFileInputStream(result, tempFileName);
            file = new MockMultipartFile(originalFilename, originalFilename, ContentType.APPLICATION_OCTET_STREAM.toString(), fileInputStream);
            return file;
        } catch (Exception e) {
            logger.error("解密失败salt或者password错误，error ", e);
            // Every failure reaches callers as an unchecked RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    logger.error("decrypt IOException error ", e);
                }
            }
            // Same cleanup as in encrypt, run whether decryption succeeded or not.
            File deleteFile = new File(tempFileName);
            if (deleteFile.exists() && deleteFile.isFile()) {
                deleteFile.delete();
            }
        }
    }

}
