/*
 * Command-line driver that parses options and positional file paths and then resolves the input
 * security XML files. It converts those files through the security XML converter and logs any
 * diagnostics and a summary. It then writes either a catalog XML file or an aggregate OpenAPI JSON
 * document. run reports its outcome as a returned exit code rather than exiting the process, and
 * every failure is logged and mapped to the argument-error or conversion-error code.
 */
package com.zoho.security.apisecurity;

import com.zoho.security.apisecurity.converter.APISecurityConversionDiagnostic;
import com.zoho.security.apisecurity.converter.APISecurityConversionException;
import com.zoho.security.apisecurity.converter.APISecurityConversionMode;
import com.zoho.security.apisecurity.converter.APISecurityConversionResult;
import com.zoho.security.apisecurity.converter.securityxml.SecurityXMLConverter;
import com.zoho.security.apisecurity.error.APIContractErrorCode;
import com.zoho.security.apisecurity.error.APISecConfigInitializationException;
import com.zoho.security.apisecurity.openapi.OpenAPIDocHandler;
import com.zoho.security.apisecurity.openapi.error.OpenAPIMappingException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CLI entry point for converting {@code security.xml} files into the
 * runtime API security catalog.
 *
 * <p>Usage:
 * <pre>
 *   APISecurityConfigurationCLI --output /path/to/api-catalog.xml --dir /path/to/conf --prefix security
 *   APISecurityConfigurationCLI --output /path/to/api-catalog.xml file1.xml file2.xml
 * </pre>
 *
 * <p>Exit codes: 0 = success, 1 = argument error, 2 = conversion error.
 */
public final class APISecurityConfigurationCLI {

    private static final Logger LOGGER =
        Logger.getLogger(APISecurityConfigurationCLI.class.getName());

    private static final int EXIT_OK = 0;
    private static final int EXIT_ARG_ERROR = 1;
    private static final int EXIT_CONVERSION_ERROR = 2;
    private static final String FORMAT_CATALOG_XML = "catalog-xml";
    private static final String FORMAT_OPENAPI_JSON = "openapi-json";

    private APISecurityConfigurationCLI() {}

    public static void main(final String[] args) throws APISecConfigInitializationException {
        System.exit(run(args));
    }

    /**
     * Works in three phases: parse arguments, resolve and check inputs, then convert and write.
     * Each phase returns early with an exit code on failure, so later phases see only validated
     * values.
     */
    static int run(final String[] args) throws APISecConfigInitializationException {
        final List<String> argList = new ArrayList<>(Arrays.asList(args));

        Path outputPath = null;
        String directory = null;
        String prefix = null;
        // These defaults apply when an option is absent: DEFAULT mode, no schema override, catalog
        // XML output, and validation of both source and output.
        APISecurityConversionMode mode = APISecurityConversionMode.DEFAULT;
        Path schemaOverridePath = null;
        String outputFormat = FORMAT_CATALOG_XML;
        // The two validation flags can only be switched off by arguments, never switched back on.
        boolean validateOutput = true;
        boolean validateSource = true;
        final List<Path> explicitFiles = new ArrayList<>();

        try {
            // Each option that takes a value advances i past that value through ++i. For example,
            // "--output out.xml a.xml" sets the output path and then treats a.xml as an input
            // file.
            for (int i = 0; i < argList.size(); i++) {
                final String arg = argList.get(i);
                switch (arg) {
                    case "--output":
                        outputPath = Paths.get(requireNextArg(argList, ++i, "--output"));
                        break;
                    case "--dir":
                        directory = requireNextArg(argList, ++i, "--dir");
                        break;
                    case "--prefix":
                        prefix = requireNextArg(argList, ++i, "--prefix");
                        break;
                    case "--mode":
                        mode = APISecurityConversionMode.fromString(
                            requireNextArg(argList, ++i, "--mode"));
                        break;
                    case "--schema":
                        schemaOverridePath = Paths.get(
                            requireNextArg(argList, ++i, "--schema"));
                        break;
                    case "--format":
                        outputFormat = requireOutputFormat(requireNextArg(argList, ++i, "--format"));
                        break;
                    case "--no-output-validation":
                        validateOutput = false;
                        break;
                    case "--no-source-validation":
                        validateSource = false;
                        break;
                    default:
                        // A token starting with -- that is not a known option stops parsing with
                        // an argument error; every other token is taken as an input path.
                        if (arg.startsWith("--")) {
                            LOGGER.warning("Unknown option: " + arg);
                            return EXIT_ARG_ERROR;
                        }
                        explicitFiles.add(Paths.get(arg));
                        break;
                }
            }
        } catch (APISecConfigInitializationException e) {
            LOGGER.log(Level.SEVERE, "Argument error: {0}", e.getMessage());
            return EXIT_ARG_ERROR;
        }

        if (outputPath == null) {
            LOGGER.severe("--output is required");
            return EXIT_ARG_ERROR;
        }

        final List<File> inputFiles;
        try {
            // An explicit input that is not a regular file, or a --dir that is not a directory,
            // raises IOException here, which is reported as an argument error.
            inputFiles = resolveInputFiles(explicitFiles, directory, prefix);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Input resolution error: {0}", e.getMessage());
            return EXIT_ARG_ERROR;
        }

        // Reached when neither files nor --dir were given, or when the directory held no matching
        // files.
        if (inputFiles.isEmpty()) {
            LOGGER.severe("No input security XML files found");
            return EXIT_ARG_ERROR;
        }

        LOGGER.info("Converting " + inputFiles.size() + " security XML file(s) to API security catalog...");
        for (final File f : inputFiles) {
            LOGGER.info("  Input: " + f.getAbsolutePath());
        }

        // Every conversion and writing failure maps to the conversion-error code; the broad
        // Exception catch also covers IO errors from writing the output.
        try {
            final APISecurityConversionResult conversionResult =
                convertFiles(inputFiles, mode, validateSource);
            final APISecurityConfiguration configuration = conversionResult.getConfiguration();

            for (final APISecurityConversionDiagnostic diagnostic
                    : conversionResult.getDiagnostics()) {
                LOGGER.log(Level.WARNING, "[{0}] {1}",
                    new Object[]{diagnostic.getCode(), diagnostic.getMessage()});
            }

            // The summary counts come from the converted configuration before anything is written,
            // so they are logged even if writing then fails.
            LOGGER.info("Catalog: " + configuration.getApis().size() + " APIs, "
                + configuration.getSchemas().size() + " schemas, "
                + configuration.getRegexRegistry().size() + " regexes");

            // The OpenAPI format bypasses the XML writer, so --schema and --no-output-validation
            // have no effect with it.
            if (FORMAT_OPENAPI_JSON.equals(outputFormat)) {
                final String document =
                    new OpenAPIDocHandler(configuration).generateAggregate();
                // Files.write creates or truncates the target file; its parent directory must
                // already exist.
                Files.write(outputPath, document.getBytes(StandardCharsets.UTF_8));
            } else {
                new APISecurityConfigurationXMLWriter(validateOutput, schemaOverridePath)
                    .write(configuration, outputPath);
            }
            LOGGER.info("Output: " + outputPath.toAbsolutePath());

            return EXIT_OK;

        } catch (OpenAPIMappingException e) {
            LOGGER.log(Level.SEVERE, "OpenAPI document generation failed: {0}",
                e.getMessage());
            return EXIT_CONVERSION_ERROR;
        } catch (APISecurityConversionException e) {
            LOGGER.log(Level.SEVERE, "Catalog conversion failed: {0}", e.getMessage());
            LOGGER.log(Level.SEVERE, "Catalog conversion failed (detail): {0}", e.getDiagnostics());
            return EXIT_CONVERSION_ERROR;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unexpected error during conversion", e);
            LOGGER.log(Level.SEVERE, "Unexpected error detail: {0}", e.getMessage());
            return EXIT_CONVERSION_ERROR;
        }
    }

    /**
     * Explicit files take precedence: when any are given, --dir and --prefix are ignored.
     * Directory mode keeps regular files whose names start with the prefix (default "security")
     * and end in .xml. For example, security.xml and security-auth.xml match but app-security.xml
     * does not. Matches are sorted by name so the conversion order is repeatable.
     */
    private static List<File> resolveInputFiles(final List<Path> explicit,
                                                final String directory,
                                                final String prefix) throws IOException {
        if (!explicit.isEmpty()) {
            final List<File> result = new ArrayList<>();
            for (final Path p : explicit) {
                final File f = p.toFile();
                if (!f.isFile()) {
                    throw new IOException("Input path is not a file: " + f.getAbsolutePath());
                }
                result.add(f);
            }
            return result;
        }
        if (directory != null) {
            final File dir = new File(directory);
            if (!dir.isDirectory()) {
                throw new IOException("--dir is not a directory: " + dir.getAbsolutePath());
            }
            final String filePrefix = prefix != null ? prefix : "security";
            final File[] found = dir.listFiles(f ->
                f.isFile() && f.getName().startsWith(filePrefix)
                    && f.getName().endsWith(".xml"));
            // listFiles returns null when the directory cannot be read; that case and an empty
            // match both yield an empty list rather than an error.
            if (found == null || found.length == 0) {
                return Collections.emptyList();
            }
            Arrays.sort(found, Comparator.comparing(File::getName));
            return Arrays.asList(found);
        }
        return Collections.emptyList();
    }

    private static APISecurityConversionResult convertFiles(
        final List<File> files,
        final APISecurityConversionMode mode,
        final boolean validateSource) throws APISecurityConversionException {
        return SecurityXMLConverter.convert(files, mode, validateSource);
    }

    private static String requireNextArg(final List<String> args, final int index,
                                         final String option)
            throws APISecConfigInitializationException {
        // Fails when the option is the last argument or is followed by another option, so a value
        // can never begin with --. For example, "--output --dir conf" is rejected as a missing
        // value for --output.
        if (index >= args.size() || args.get(index).startsWith("--")) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_OPTION,
                "Missing value for option: " + option);
        }
        return args.get(index);
    }

    private static String requireOutputFormat(final String value)
            throws APISecConfigInitializationException {
        // Only the two named formats are accepted, compared exactly and case-sensitively.
        if (!FORMAT_CATALOG_XML.equals(value) && !FORMAT_OPENAPI_JSON.equals(value)) {
            throw new APISecConfigInitializationException(APIContractErrorCode.INVALID_OPTION,
                "Unsupported output format: " + value);
        }
        return value;
    }
}
