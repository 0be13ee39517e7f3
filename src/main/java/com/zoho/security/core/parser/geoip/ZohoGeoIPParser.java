/*
 * Looks up the country of an IP address in a geo IP range database. The database is a CSV file
 * named by the system property zoho.security.geoip.database, else the small database shipped with
 * the agent (geoip-ranges.csv next to this class), one range a line:
 * "first address,last address,country code" (IPv4 or IPv6 addresses, or IPv4 addresses as
 * numbers; quotes are allowed, lines starting with '#' are skipped). It is read once per file and
 * kept sorted for binary search. An address in no range has the country code "-".
 */
package com.zoho.security.core.parser.geoip;

import com.google.common.net.InetAddresses;
import com.zoho.security.core.parser.error.ParseErrorCode;
import com.zoho.security.core.parser.error.ParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoGeoIPParser {

    private static final Logger LOGGER = Logger.getLogger(ZohoGeoIPParser.class.getName());

    public static final String GEOIP_DATABASE_PROPERTY = "zoho.security.geoip.database";

    /**
     * The database shipped with the agent, read when the property names none.
     */
    public static final String DEFAULT_DATABASE_RESOURCE = "geoip-ranges.csv";

    /**
     * The database read last, with the file it came from.
     */
    private static volatile Database database;

    private final String ip;
    private GeoIP geoIP;

    public ZohoGeoIPParser(String ip) {
        this.ip = ip;
    }

    /**
     * @throws ParseException REMOTE_IP_PARSING_FAILED when the value is not an IP address or the
     *         database cannot be read
     */
    public GeoIP parse() throws ParseException {
        if (ip == null || !InetAddresses.isInetAddress(ip)) {
            throw new ParseException(ParseErrorCode.REMOTE_IP_PARSING_FAILED, "Not an IP address: " + ip);
        }
        BigInteger address = new BigInteger(1, InetAddresses.forString(ip).getAddress());
        geoIP = new GeoIP(database().countryCodeOf(address));
        return geoIP;
    }

    /**
     * @return what parse found, or null before parse
     */
    public GeoIP getGeoIP() {
        return geoIP;
    }

    private static Database database() throws ParseException {
        String file = System.getProperty(GEOIP_DATABASE_PROPERTY);
        Database current = database;
        if (current == null || !java.util.Objects.equals(current.file, file)) {
            synchronized (ZohoGeoIPParser.class) {
                current = database;
                if (current == null || !java.util.Objects.equals(current.file, file)) {
                    current = Database.read(file);
                    database = current;
                }
            }
        }
        return current;
    }

    private static final class Range {

        final BigInteger first;
        final BigInteger last;
        final String countryCode;

        Range(BigInteger first, BigInteger last, String countryCode) {
            this.first = first;
            this.last = last;
            this.countryCode = countryCode;
        }
    }

    private static final class Database {

        final String file;
        final Range[] ranges;

        private Database(String file, Range[] ranges) {
            this.file = file;
            this.ranges = ranges;
        }

        static Database read(String file) throws ParseException {
            List<Range> ranges = new ArrayList<>();
            String source = file != null ? file : ZohoGeoIPParser.class.getResource(DEFAULT_DATABASE_RESOURCE).toString();
            try (BufferedReader reader = file != null ? Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)
                    : new BufferedReader(new InputStreamReader(ZohoGeoIPParser.class.getResourceAsStream(DEFAULT_DATABASE_RESOURCE), StandardCharsets.UTF_8))) {
                String line;
                int lineNumber = 0;
                while ((line = reader.readLine()) != null) {
                    lineNumber++;
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] fields = line.replace("\"", "").split(",");
                    if (fields.length < 3) {
                        throw new IOException("Line " + lineNumber + " is not 'first,last,country code': " + line);
                    }
                    ranges.add(new Range(address(fields[0].trim()), address(fields[1].trim()), fields[2].trim().toUpperCase(Locale.ROOT)));
                }
            } catch (IOException | IllegalArgumentException e) {
                LOGGER.log(Level.SEVERE, "Unable to read the geo IP database {0}: {1}", new Object[] { source, e.getMessage() });
                throw new ParseException(ParseErrorCode.REMOTE_IP_PARSING_FAILED, e);
            }
            LOGGER.log(Level.INFO, "Geo IP database {0} loaded with {1} ranges", new Object[] { source, ranges.size() });
            ranges.sort(Comparator.comparing(range -> range.first));
            return new Database(file, ranges.toArray(new Range[0]));
        }

        private static BigInteger address(String value) {
            if (value.matches("\\d+")) {
                return new BigInteger(value);
            }
            return new BigInteger(1, InetAddresses.forString(value).getAddress());
        }

        String countryCodeOf(BigInteger address) {
            int low = 0;
            int high = ranges.length - 1;
            while (low <= high) {
                int middle = (low + high) >>> 1;
                Range range = ranges[middle];
                if (address.compareTo(range.first) < 0) {
                    high = middle - 1;
                } else if (address.compareTo(range.last) > 0) {
                    low = middle + 1;
                } else {
                    return range.countryCode;
                }
            }
            return GeoIP.UNKNOWN_COUNTRY_CODE;
        }
    }
}
