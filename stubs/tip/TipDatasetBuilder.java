/*
 * STAND-IN TOOLING FOR THE TIP SERVER (not part of the agent). The real TIP server, which publishes
 * the threat-intelligence dataset files, can't be had; this tool builds those files from a plain
 * list of indicators so that TipServerStandIn.java can serve them. It writes them with the
 * project's own classes and formats, laid out as the agent's store is (<dir>/<file>):
 *   <CATEGORY>/<PREFIX>_<IPV4|IPV6|DOMAIN|URL>.ioc  sorted fixed-width IOC V1 files, keys from IOCType.toKey
 *                                                  (IPv4/IPv6 address bytes, XXH3-128 of domain/URL text),
 *                                                  6-bit ScoreCodec scores packed per ReportingSource slot
 *   TOR/TOR_IPV4.bin                               Roaring64NavigableMap of IPUtil.ipToLong(address)
 *   FILEHASH/<FileHashType>.bin                    amw.scanner.reputation.BloomFilter of the hash text
 * Every file of every dataset is written, empty when the list has nothing for it, so each download
 * the agent asks for is answered.
 *
 * Usage (from the project root, after the build):
 *   java -cp 'target/classes:target/lib/*' stubs/tip/TipDatasetBuilder.java stubs/tip/indicators-example.txt /tmp/tip-datasets
 *
 * List format, one indicator a line, '#' starts a comment:
 *   ipv4     198.51.100.7                 TIP=95
 *   ipv6     2001:db8:dead::7             TIP=80
 *   domain   malware.example              TIP=92 CROWD_STRIKE=70
 *   url      http://malware.example/a.exe TIP=99
 *   filehash 44d88612fea8a8f36de82e1278abb02f [COMMUNITY_FILEHASH_MAIN|COMMUNITY_FILEHASH_DAILY|PREMIUM_...]
 *   tor      185.220.101.4
 * Scores are SOURCE=score with a ReportingSource name and 0-100; each source writes into its own
 * category's file (TIP, RBI, ZOHO_SOC: ZOHO_INT; CROWD_STRIKE, GTI: NON_OEM_INT; ...). Values are
 * taken exactly as the agent looks them up (domains and URLs are not normalized).
 */

import com.zoho.security.amw.scanner.reputation.BloomFilter;
import com.zoho.security.amw.scanner.reputation.Hash;
import com.zoho.security.tip.FileHashType;
import com.zoho.security.tip.IOCType;
import com.zoho.security.tip.ReportingSource;
import com.zoho.security.tip.ScoreCodec;
import com.zoho.security.tip.TORType;
import com.zoho.security.tip.ThreatIntelCategory;
import com.zoho.security.util.HashUtil;
import com.zoho.security.util.IPUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class TipDatasetBuilder {

    /** Header of an IOC V1 file: "IOC", version 1, keySize, recordSize, sourceCount, used, mode, 2 reserved. */
    private static final int HEADER_SIZE = 20;
    private static final HexFormat HEX = HexFormat.of();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: TipDatasetBuilder <indicator-list> <output-dir>");
            System.exit(1);
        }
        Path out = Paths.get(args[1]);
        TipDatasetBuilder builder = new TipDatasetBuilder();
        try {
            builder.read(Files.readAllLines(Paths.get(args[0])));
        } catch (IllegalArgumentException e) {
            System.err.println(args[0] + ": " + e.getMessage());
            System.exit(1);
        }
        for (Path file : builder.write(out)) {
            System.out.printf("%-45s %7d bytes  sha256 %s%n", out.relativize(file), Files.size(file),
                    HashUtil.getHash(file.toFile(), HashUtil.HashType.SHA256));
        }
    }

    /** Per category and IOC type: key (hex) to the scores of that category's slots (-1 = absent). */
    private final Map<ThreatIntelCategory, Map<IOCType, Map<String, int[]>>> iocs = new EnumMap<>(ThreatIntelCategory.class);
    private final Set<Long> tor = new LinkedHashSet<>();
    private final Map<FileHashType, List<String>> fileHashes = new EnumMap<>(FileHashType.class);

    void read(List<String> lines) {
        int lineNo = 0;
        for (String raw : lines) {
            lineNo++;
            String line = raw.replaceFirst("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] f = line.split("\\s+");
            try {
                add(f);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("line " + lineNo + ": " + e.getMessage(), e);
            }
        }
    }

    private void add(String[] f) {
        String kind = f[0].toLowerCase(Locale.ROOT);
        if (f.length < 2) {
            throw new IllegalArgumentException("missing value after " + kind);
        }
        String value = f[1];
        switch (kind) {
            case "tor":
                if (!IPUtil.isValidIPv4(value)) {
                    throw new IllegalArgumentException("not an IPv4 address: " + value);
                }
                warnIfPrivate(value);
                tor.add(IPUtil.ipToLong(value));
                return;
            case "filehash":
                FileHashType type = f.length > 2 ? FileHashType.valueOf(f[2]) : FileHashType.COMMUNITY_FILEHASH_MAIN;
                fileHashes.computeIfAbsent(type, t -> new ArrayList<>()).add(value);
                return;
            default:
                IOCType iocType = IOCType.valueOf(kind.toUpperCase(Locale.ROOT));
                byte[] key = iocType.toKey(value);
                if (key == null) {
                    throw new IllegalArgumentException("not a valid " + iocType + ": " + value);
                }
                if (iocType == IOCType.IPV4) {
                    warnIfPrivate(value);
                }
                if (f.length < 3) {
                    throw new IllegalArgumentException(value + " has no SOURCE=score");
                }
                for (int i = 2; i < f.length; i++) {
                    String[] pair = f[i].split("=", 2);
                    if (pair.length != 2) {
                        throw new IllegalArgumentException("expected SOURCE=score, got " + f[i]);
                    }
                    ReportingSource source = ReportingSource.valueOf(pair[0]);
                    int score = Integer.parseInt(pair[1]);
                    if (score < 0 || score > 100) {
                        throw new IllegalArgumentException("score out of 0-100: " + f[i]);
                    }
                    ThreatIntelCategory category = source.getCategory();
                    int[] scores = iocs.computeIfAbsent(category, c -> new EnumMap<>(IOCType.class))
                            .computeIfAbsent(iocType, t -> new LinkedHashMap<>())
                            .computeIfAbsent(HEX.formatHex(key), k -> filled(slots(category)));
                    scores[source.getSlot()] = score;
                }
        }
    }

    private static void warnIfPrivate(String ip) {
        if (IPUtil.isPrivateIP(ip)) {
            System.err.println("warning: " + ip + " is a private address; the agent never looks those up");
        }
    }

    List<Path> write(Path out) throws IOException {
        List<Path> written = new ArrayList<>();
        for (ThreatIntelCategory category : ThreatIntelCategory.values()) {
            for (IOCType type : IOCType.values()) {
                Map<String, int[]> records = iocs.getOrDefault(category, Map.of()).getOrDefault(type, Map.of());
                Path file = out.resolve(category.getDirectoryName()).resolve(type.fileName(category));
                writeIOC(file, type.getKeySize(), slots(category), records);
                written.add(file);
            }
        }
        for (TORType type : TORType.values()) {
            Path file = out.resolve("TOR").resolve(type.getFileName());
            Roaring64NavigableMap bitmap = new Roaring64NavigableMap();
            tor.forEach(bitmap::addLong);
            Files.createDirectories(file.getParent());
            try (DataOutputStream data = new DataOutputStream(Files.newOutputStream(file))) {
                bitmap.serialize(data);
            }
            written.add(file);
        }
        for (FileHashType type : FileHashType.values()) {
            List<String> hashes = fileHashes.getOrDefault(type, List.of());
            BloomFilter filter = new BloomFilter(Math.max(1000, hashes.size()), Hash.HashType.MURMUR,
                    BloomFilter.DetectionPercentage.NINETY_NINE_POINT_NINE_NINE);
            hashes.forEach(filter::insert);
            Path file = out.resolve("FILEHASH").resolve(type.getFileName());
            Files.createDirectories(file.getParent());
            Files.deleteIfExists(file);
            filter.exportFilter(file.toFile());
            written.add(file);
        }
        return written;
    }

    /**
     * Records sorted ascending: 4-byte keys byte-wise unsigned (compare mode 0), 16-byte keys as
     * big-endian signed longs (compare mode 1), the two modes MMapIOCFile searches with.
     */
    private static void writeIOC(Path file, int keySize, int sourceCount, Map<String, int[]> records) throws IOException {
        boolean signed = keySize % 8 == 0;
        int scoreBytes = (6 * sourceCount + 7) / 8;
        int recordSize = keySize + scoreBytes;
        Map<byte[], int[]> sorted = new TreeMap<>(signed ? TipDatasetBuilder::compareSigned : Arrays::compareUnsigned);
        records.forEach((key, scores) -> sorted.put(HEX.parseHex(key), scores));

        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + sorted.size() * recordSize);
        buf.put((byte) 'I').put((byte) 'O').put((byte) 'C').put((byte) 1)
                .putInt(keySize).putInt(recordSize).putInt(sourceCount)
                .put((byte) 0)                      // used source count: 0 = all
                .put((byte) (signed ? 1 : 0))
                .put((byte) 0).put((byte) 0);
        for (Map.Entry<byte[], int[]> record : sorted.entrySet()) {
            buf.put(record.getKey());
            buf.put(packScores(record.getValue(), scoreBytes));
        }
        Files.createDirectories(file.getParent());
        try (OutputStream os = Files.newOutputStream(file)) {
            os.write(buf.array());
        }
    }

    /** Source i's 6-bit ScoreCodec code at bits 6i..6i+5, counted from the first byte's top bit. */
    private static byte[] packScores(int[] scores, int scoreBytes) {
        byte[] packed = new byte[scoreBytes];
        for (int i = 0; i < scores.length; i++) {
            int code = ScoreCodec.encode(scores[i]);
            for (int bit = 0; bit < 6; bit++) {
                if ((code & (0x20 >>> bit)) != 0) {
                    int pos = 6 * i + bit;
                    packed[pos >>> 3] |= (byte) (0x80 >>> (pos & 7));
                }
            }
        }
        return packed;
    }

    private static int compareSigned(byte[] a, byte[] b) {
        ByteBuffer x = ByteBuffer.wrap(a), y = ByteBuffer.wrap(b);
        for (int i = 0; i < a.length; i += 8) {
            int c = Long.compare(x.getLong(i), y.getLong(i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** The category's score slot count, as the agent defines it (ThreatIntelCategory.totalSlots). */
    private static int slots(ThreatIntelCategory category) {
        try {
            Method totalSlots = ThreatIntelCategory.class.getDeclaredMethod("totalSlots");
            totalSlots.setAccessible(true);
            return (Integer) totalSlots.invoke(category);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int[] filled(int n) {
        int[] scores = new int[n];
        Arrays.fill(scores, ScoreCodec.SCORE_ABSENT);
        return scores;
    }
}
