/*
 * Provides symmetric encryption of configuration text and a one-way password hash. cripto and
 * decripto both build their key through geraChave from one fixed phrase, so a value can only be
 * read back with the same hash and cipher names it was written with. Text is turned into UTF-8
 * bytes, ciphered, then Base64-encoded, and decripto reverses those steps in the opposite order.
 * Failures are logged through LogUtils and returned as null, except in criptografaSenha, which
 * throws.
 */
package com.obdanix.ECF.Util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Criptografia dos arquivos de configuração (Config.ini, ECF.ini...): a chave é o hash
 * (algoritmoHash: "MD5", "SHA1") de uma frase fixa, cortado em 16 bytes, usada pela cifra
 * (algoritmoCifra: "AES"); o texto cifrado é gravado em Base64 numa única linha.
 */
public class CriptoUtils {

    /**
     * Every derived key depends on this constant. Changing it leaves everything written earlier
     * unreadable by decripto.
     */
    private static final String FRASE = "Config-Chef";

    private static SecretKeySpec geraChave(String algoritmoHash, String algoritmoCifra) throws NoSuchAlgorithmException {
        byte[] hash = MessageDigest.getInstance(algoritmoHash).digest(FRASE.getBytes(StandardCharsets.UTF_8));
        // copyOf keeps the first 16 bytes, which gives a 128-bit AES key. An MD5 digest is exactly
        // 16 bytes, and a SHA1 digest of 20 bytes is cut down to 16.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), algoritmoCifra);
    }

    public static String cripto(String texto, String algoritmoHash, String algoritmoCifra) {
        try {
            // A bare "AES" lets the provider choose its default mode and padding. decripto builds
            // the same transformation string, so both sides stay compatible.
            Cipher cipher = Cipher.getInstance(algoritmoCifra);
            cipher.init(Cipher.ENCRYPT_MODE, geraChave(algoritmoHash, algoritmoCifra));
            return Base64.getEncoder().encodeToString(cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            LogUtils.error(e);
            return null;
        }
    }

    /**
     * Inverso de cripto com os mesmos algoritmos. Devolve null se o texto não puder ser
     * descriptografado.
     */
    public static String decripto(String texto, String algoritmoHash, String algoritmoCifra) {
        try {
            Cipher cipher = Cipher.getInstance(algoritmoCifra);
            cipher.init(Cipher.DECRYPT_MODE, geraChave(algoritmoHash, algoritmoCifra));
            // trim strips the line break or spaces around the stored single-line Base64 value
            // before decoding. A wrong key or altered text makes decode or doFinal throw, and the
            // catch turns that into null.
            return new String(cipher.doFinal(Base64.getDecoder().decode(texto.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtils.error(e);
            return null;
        }
    }

    /**
     * Senha dos usuários: hash SHA-256 em hexadecimal (64 caracteres minúsculos), sem volta.
     */
    public static String criptografaSenha(String senha) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(senha.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x keeps the leading zero, so each byte gives exactly two characters; byte
                // 0x0a becomes "0a", and 32 bytes give 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run. It
            // is rethrown unchecked rather than returning null.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Valores criptografados de arquivos de parâmetros (ex.: [Empresa] nomeFantasia do Metre.ini),
     * gravados com cripto(texto, "MD5", "AES").
     */
    public static String decriptografaSenha(String texto) {
        return decripto(texto, "MD5", "AES");
    }
}
