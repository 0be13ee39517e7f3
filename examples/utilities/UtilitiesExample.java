/*
 * Runs the three library utilities once each, as an application would call them:
 *   java -cp 'target/classes:target/lib/*' examples/utilities/UtilitiesExample.java
 */
import com.adventnet.iam.security.EncryptUtil;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ImageUtil;
import com.zoho.security.amw.scanner.reputation.BloomFilter;
import com.zoho.security.amw.scanner.reputation.Hash;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.json.JSONObject;

/**
 * Encrypts two short payloads and a 100,000-byte buffer with one symmetric key and decrypts them
 * again, then shows a second key being refused. It then loads a 120x80 PNG and has a 3000x3000 PNG
 * rejected by a pixel limit. Last, it puts two hashes into a Bloom filter, writes the filter to a
 * file, reads it back and tests one member and one non-member.
 */
public class UtilitiesExample {
    public static void main(String[] args) throws Exception {
        // EncryptUtil: two payloads and a stream, then a wrong key
        JSONObject keys = EncryptUtil.generateKeyPair("RSA", 2048);
        byte[] keyMaterial = EncryptUtil.generateEncryptionKey();
        // The key is wrapped with the RSA public key, so decrypt gets only the wrapped copy and
        // the private key and must unwrap the key itself.
        String wrapped = EncryptUtil.encryptEncryptionKey(keyMaterial, keys.getString("publickey"));
        for (String payload : new String[] {"{\"card\":\"4111\"}", "second payload"}) {
            String cipher = EncryptUtil.encrypt(payload, keyMaterial);
            System.out.println("decrypted: " + EncryptUtil.decrypt(cipher, wrapped, keys.getString("privatekey")));
        }
        // The byte[] overload; decrypting it from a stream with the raw key should give back
        // 100,000 bytes.
        byte[] streamCipher = EncryptUtil.encrypt(new byte[100_000], keyMaterial);
        System.out.println("stream decrypted bytes: "
                + EncryptUtil.decrypt(new ByteArrayInputStream(streamCipher), keyMaterial).length);
        try {
            // A freshly generated key differs from keyMaterial, so this decrypt is expected to
            // throw.
            EncryptUtil.decrypt(EncryptUtil.encrypt("x", keyMaterial), EncryptUtil.generateEncryptionKey());
        } catch (Exception e) {
            System.out.println("wrong key refused: " + e.getClass().getSimpleName());
        }

        // ImageUtil: a small image passes, an oversized one is refused before decoding
        File small = File.createTempFile("small", ".png"), large = File.createTempFile("large", ".png");
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", small);
        // One bit per pixel keeps the temporary file small, while its 3000 x 3000 = 9,000,000
        // pixels still count against the limit.
        ImageIO.write(new BufferedImage(3000, 3000, BufferedImage.TYPE_BYTE_BINARY), "png", large);
        System.out.println("small image: " + ImageUtil.getBufferedImageWithDimensionsCheck(small).getWidth() + " px wide");
        try {
            // 9,000,000 pixels exceed the 1,000,000 limit, so the image is refused before it is
            // decoded.
            ImageUtil.getBufferedImageWithDimensionsCheck(large, 1_000_000);
        } catch (IAMSecurityException e) {
            System.out.println("large image refused: " + e.getErrorCode());
        }

        // BloomFilter: insert, export, load, test
        BloomFilter filter = new BloomFilter(10_000, Hash.HashType.MURMUR, BloomFilter.DetectionPercentage.NINETY_NINE_POINT_NINE);
        filter.insert("e3b0c44298fc1c149afbf4c8996fb924");
        filter.insert("5d41402abc4b2a76b9719d911017c592");
        File exported = Files.createTempDirectory("filter").resolve(filter.filterFileName() + ".bin").toFile();
        filter.exportFilter(exported);
        BloomFilter loaded = BloomFilter.read(exported.toPath());
        // A Bloom filter can wrongly report a value that was never inserted; the detection
        // percentage sets how rarely that happens.
        System.out.println("member: " + loaded.contains("5d41402abc4b2a76b9719d911017c592")
                + ", non-member: " + loaded.contains("00000000000000000000000000000000"));
        // Only the two images are deleted; the exported filter file and its directory stay on
        // disk.
        small.delete();
        large.delete();
    }
}
