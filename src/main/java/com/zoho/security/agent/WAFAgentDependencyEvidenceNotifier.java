/*
 * Collects OWASP Dependency-Check evidence for the application's library files and posts it to the
 * servlet path given in the constructor. It remembers each sent file's SHA-1 so that unchanged
 * files are not analysed again. One static Engine and one set of analyzers are built at class load
 * and shared. dependencyList comes from WAFAgentDependencyCollector, and its false-valued entries
 * are the files still to handle. getPackageListfromLocalCacheStore must run before sendEvidence,
 * because it sets the static store and seeds storedPackagesList. sendEvidence runs collectEvidence
 * and posts the result; on success it records and persists the processed hashes.
 */
package com.zoho.security.agent;

import com.google.common.collect.ImmutableList;
import com.zoho.security.agent.call.WAFAgentServerPostCall;
import com.zoho.security.agent.call.error.WAFAgentServerCallException;
import com.zoho.security.agent.error.WAFAgentStoreException;
import com.zoho.security.dependencycheck.WAFAgentDependencyCollector;
import com.zoho.security.util.JSONUtil;
import com.zoho.security.util.StringUtil;
import com.zoho.security.util.format.DataFormat;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.owasp.dependencycheck.Engine;
import org.owasp.dependencycheck.analyzer.FileNameAnalyzer;
import org.owasp.dependencycheck.analyzer.HintAnalyzer;
import org.owasp.dependencycheck.analyzer.JarAnalyzer;
import org.owasp.dependencycheck.analyzer.VersionFilterAnalyzer;
import org.owasp.dependencycheck.dependency.Dependency;
import org.owasp.dependencycheck.dependency.Evidence;
import org.owasp.dependencycheck.dependency.EvidenceType;
import org.owasp.dependencycheck.utils.Settings;

public class WAFAgentDependencyEvidenceNotifier extends WAFAgentServerPostCall
{
    private static final Logger LOGGER = Logger.getLogger(WAFAgentDependencyEvidenceNotifier.class.getName());
    /**
     * Working directory given to the engine's settings as temp.directory, placed under the JVM
     * temp directory.
     */
    private static final String TEMP_DIR_PATH = System.getProperty("java.io.tmpdir")+"/dependency_check_temp_dir";
    private static final Engine ENGINE;
    private static final FileNameAnalyzer FILE_NAME_ANALYZER;
    private static final JarAnalyzer JAR_ANALYZER;
    private static final HintAnalyzer HINT_ANALYZER;
    private static final VersionFilterAnalyzer VERSION_FILTER_ANALYZER;
    private static final String NAME = "Name";
    private static final String SOURCE = "Source";
    private static final String VALUE = "Value";
    private static final String CONFIDENCE = "Confidence";
    private static final String FILE_TYPE = "Type";
    private static final String SOFTWARE_IDENTIFIERS = "SoftwareIdentifiers";
    private static final String VENDOR_WEIGHTINGS = "VendorWeightings";
    private static final String PRODUCT_WEIGHTINGS = "ProductWeightings";
    private static final String VERSION = "Version";
    private static final String SHA_1 = "SHA1";
    private static final String FILE = "File";
    /**
     * Evidence names dropped from every payload; matching against Evidence.getName() is exact and
     * case-sensitive.
     */
    private static final List<String> EXCLUDE_EVIDENCE = ImmutableList.of("developer id", "developer email", "developer name");
    private static final String SERVICE = "service";
    private static final String IP = "ip";
    private static final String EVIDENCE = "evidence";
    private static final String SHADED = "shaded";
    private static final String POM = "pom.xml";
    /**
     * Set by getPackageListfromLocalCacheStore and used by storeProcessedPackagesToLocal; it is
     * static, so all instances share one store.
     */
    private static AgentStateManager wafDataStore;
    /**
     * Maps each file path already sent to its SHA-1; it is static and shared by all instances, and
     * ConcurrentHashMap tolerates access from several threads.
     */
    private static Map<String, String> storedPackagesList = new ConcurrentHashMap<>();
    /**
     * Map of path to flag from the collector, fetched once at class load; collectEvidence analyses
     * only entries whose value is false.
     */
    private static Map<String, Boolean> dependencyList;
    static {
        Settings settings = null;
        Engine engine = null;
        FileNameAnalyzer fileNameAnalyzer = null;
        JarAnalyzer jarAnalyzer = null;
        HintAnalyzer hintAnalyzer = null;
        VersionFilterAnalyzer versionFilterAnalyzer = null;
        try {
            settings = new Settings();
            settings.setString("temp.directory", TEMP_DIR_PATH);
            settings.setString("hints.file", "dependencycheck-base-hint.xml");
            // EVIDENCE_COLLECTION mode only gathers evidence; the jar and hint analyzers are
            // initialised with the same settings and prepared against this engine.
            engine = new Engine(Engine.Mode.EVIDENCE_COLLECTION, settings);
            fileNameAnalyzer = new FileNameAnalyzer();
            jarAnalyzer = new JarAnalyzer();
            jarAnalyzer.initialize(settings);
            jarAnalyzer.prepareFileTypeAnalyzer(engine);
            hintAnalyzer = new HintAnalyzer();
            hintAnalyzer.initialize(settings);
            hintAnalyzer.prepare(engine);
            versionFilterAnalyzer = new VersionFilterAnalyzer();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while loading Properties for OWASP Dependency-check", e);
        }
        ENGINE = engine;
        FILE_NAME_ANALYZER = fileNameAnalyzer;
        JAR_ANALYZER = jarAnalyzer;
        HINT_ANALYZER = hintAnalyzer;
        VERSION_FILTER_ANALYZER = versionFilterAnalyzer;
        dependencyList = WAFAgentDependencyCollector.getDependencyList();
    }
    /**
     * These names are sent as the payload's Type value: plain jar, shaded jar or other file.
     */
    private static enum DEPENDENCY_TYPE {JAR, SHADED_JAR, FILE}
    public WAFAgentDependencyEvidenceNotifier(AgentBroker agent)
    {
        // Posts to this servlet path through WAFAgentServerPostCall.
        super(agent,"/waf/agent/appPackageIdentifierServlet");
    }
    /**
     * Stored records are read by their Name and SHA1 keys, the same shape
     * storeProcessedPackagesToLocal writes. A store failure is only logged and leaves the map
     * unchanged, so files not already in it are analysed again.
     */
    public static void getPackageListfromLocalCacheStore(AgentStateManager wafDataStoreObj)
    {
        wafDataStore = wafDataStoreObj;
        Collection<DataFormat> storedPackages = null;
        try {
            storedPackages = wafDataStore.getAppPackages();
            if(storedPackages != null)
            {
                for(DataFormat storedPackage : storedPackages)
                {
                    storedPackagesList.put(storedPackage.getString(NAME), storedPackage.getString(SHA_1));
                }
            }
        } catch (WAFAgentStoreException e) {
            LOGGER.log(Level.SEVERE,"Failed to retrieve list of packages whose evidence already processed",e);
        }
    }
    /**
     * Returns null when the engine failed to build; otherwise it returns a JSON object keyed by
     * file path, which may be empty. A failure on one file is logged and skipped, so the rest
     * still run.
     */
    private JSONObject collectEvidence()
    {
        if(ENGINE == null)
        {
            return null;
        }
        JSONObject result = new JSONObject();        
        for (Iterator<Map.Entry<String, Boolean>> dependencies = dependencyList.entrySet().iterator(); dependencies.hasNext();)
        {
            Map.Entry<String, Boolean> entry = dependencies.next();
            String dependencyJar = entry.getKey();
            // Reset for each file; the checks below may change it.
            String fileType = DEPENDENCY_TYPE.JAR.name();
            try
            {
                if(!entry.getValue())
                {
                    // Building the Dependency from the file supplies its SHA-1, which is compared
                    // with the stored hash to detect a changed file.
                    Dependency dependency = new Dependency(new File(dependencyJar));
                    // A file with the same path and SHA-1 as one already sent is marked without
                    // analysis or sending; a changed hash or an unknown path falls through to full
                    // analysis.
                    if(storedPackagesList.containsKey(dependencyJar) && storedPackagesList.get(dependencyJar).equals(dependency.getSha1sum()))
                    {
                        WAFAgentDependencyCollector.updateDependencyList(dependencyJar);
                    }
                    else
                    {                        
                        // Analyzer order: file name, jar contents, hints, then version filtering.
                        FILE_NAME_ANALYZER.analyze(dependency, ENGINE);
                        JAR_ANALYZER.analyzeDependency(dependency, ENGINE);
                        HINT_ANALYZER.analyze(dependency, ENGINE);
                        VERSION_FILTER_ANALYZER.analyze(dependency, ENGINE);                    
                        String fileName = dependency.getFileName();
                        // The engine may now also hold entries for pom.xml files found inside the
                        // jar. An entry belongs to this jar when its name and path both contain
                        // pom.xml and the name's first '/'-separated part equals the jar's file
                        // name. For example, fileName foo.jar matches the name foo.jar/a/pom.xml
                        // but not bar.jar/a/pom.xml.
                        for (Dependency pomDependency : ENGINE.getDependencies())
                        {
                            String pomFileName = pomDependency.getFileName();
                            String pomFilePath = pomDependency.getFilePath();
                            if((pomFileName.contains(POM) && pomFilePath.contains(POM)) && (StringUtil.splitToList('/', pomFileName).get(0).equals(fileName)))
                            {
                                // A matching pom whose version is exactly "shaded" marks the jar
                                // as SHADED_JAR and sends no evidence of its own; any other
                                // matching pom is sent as a FILE entry keyed by its path.
                                if(SHADED.equals(pomDependency.getVersion()))
                                {
                                    fileType = DEPENDENCY_TYPE.SHADED_JAR.name();
                                }
                                else
                                {
                                    JSONObject evidenceJsonObject = constructJSONObjectFromEvidence(pomDependency, DEPENDENCY_TYPE.FILE.name());
                                    if(!evidenceJsonObject.isEmpty())
                                    {
                                        result.put(pomFilePath, evidenceJsonObject);
                                    }
                                }
                            }
                            // Every engine entry is removed whether or not it matched, so this
                            // jar's poms are not seen again for the next file.
                            ENGINE.removeDependency(pomDependency);
                        }
                        // Later checks override earlier ones: a non-.jar name becomes FILE, and a
                        // name containing shaded becomes SHADED_JAR even then. For example,
                        // lib-shaded.zip ends as SHADED_JAR and plain.zip as FILE.
                        if(!fileName.endsWith(".jar"))
                        {
                            fileType = DEPENDENCY_TYPE.FILE.name();
                        }
                        if(fileName.contains(SHADED))
                        {
                            fileType = DEPENDENCY_TYPE.SHADED_JAR.name();
                        }
                        JSONObject evidenceJsonObject = constructJSONObjectFromEvidence(dependency, fileType);
                        if(!evidenceJsonObject.isEmpty())
                        {
                            result.put(dependencyJar, evidenceJsonObject);
                        }
                    }
                }
            }
            catch(Exception t)
            {
                LOGGER.log(Level.SEVERE, "Failed to collect evidence for " + dependencyJar, t);
            }
        }
        return result;
    }

    /**
     * Writes one array per EvidenceType, even when it is empty, with Name, Source, Value and
     * Confidence for each kept item. It then adds the type, file name, SHA-1, weightings, name,
     * version and software identifiers at the top level.
     */
    private JSONObject constructJSONObjectFromEvidence(Dependency dependency, String fileType)
    {
        JSONObject evidenceJsonObject = new JSONObject();
        for(EvidenceType evidenceType : EvidenceType.values())
        {
            JSONArray jsonArray = new JSONArray();
            for (Evidence evidence : dependency.getEvidence(evidenceType))
            {
                String evidenceName = evidence.getName();
                if(!EXCLUDE_EVIDENCE.contains(evidenceName))
                {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(NAME, evidenceName);
                    jsonObject.put(SOURCE, evidence.getSource());
                    jsonObject.put(VALUE, evidence.getValue());
                    jsonObject.put(CONFIDENCE, evidence.getConfidence());
                    jsonArray.put(jsonObject);
                }
            }
            evidenceJsonObject.put(evidenceType.name(), jsonArray);
        }
        if(!evidenceJsonObject.isEmpty())
        {
            evidenceJsonObject.put(FILE_TYPE, fileType);
            evidenceJsonObject.put(FILE, dependency.getFileName());
            evidenceJsonObject.put(SHA_1, dependency.getSha1sum());
            evidenceJsonObject.put(VENDOR_WEIGHTINGS, dependency.getVendorWeightings());
            evidenceJsonObject.put(PRODUCT_WEIGHTINGS, dependency.getProductWeightings());
            evidenceJsonObject.put(NAME, dependency.getName());
            evidenceJsonObject.put(VERSION, dependency.getVersion());
            evidenceJsonObject.put(SOFTWARE_IDENTIFIERS, dependency.getSoftwareIdentifiers());
        }
        
        return evidenceJsonObject;
    }
    /**
     * The body carries the portal ID, the boot config's app name as service, the agent's IP, and
     * the whole evidence object as one JSON string.
     */
    private void initBodyParams(JSONObject evidence) {
        addPortalIDToBodyParam();
        addBodyParam(SERVICE, getAgentBroker().getAgentBootConfig().getAppName());
        addBodyParam(IP, getAgentBroker().getAgentStateManager().getWAFAgent().getIp());
        addBodyParam(EVIDENCE, evidence.toString());
    }

    /**
     * Does nothing when collection returned null or an empty object.
     */
    public void sendEvidence()
    {
        JSONObject result = collectEvidence();
        if(result != null && !result.isEmpty())
        {
            initBodyParams(result);
            try
            {
                doCall();
                // Runs only after doCall succeeds. Keys containing pom.xml are nested pom entries
                // and are neither marked nor hashed; every other key is a dependency path whose
                // SHA-1 is recorded. If the call throws, nothing is marked, so the same files are
                // analysed and sent again next time.
                for (String dependencyJar : result.keySet())
                {
                    if(!dependencyJar.contains(POM))
                    {
                        WAFAgentDependencyCollector.updateDependencyList(dependencyJar);
                        storedPackagesList.put(dependencyJar,result.getJSONObject(dependencyJar).getString(SHA_1));
                    }
                }
                storeProcessedPackagesToLocal();
                LOGGER.log(Level.INFO, "WAF Agent dependency evidence notification completed");
            }
            catch (WAFAgentServerCallException e)
            {
                LOGGER.log(Level.SEVERE,"WAF Agent dependency evidence notification failed", e);
            }
        }
    }
    
    /**
     * Writes the whole map, not only new entries, as an array of Name and SHA1 objects in the
     * shape getPackageListfromLocalCacheStore reads back; it relies on that method having set
     * wafDataStore.
     */
    private void storeProcessedPackagesToLocal()
    {
        Iterator<Map.Entry<String,String>> processedPackages = storedPackagesList.entrySet().iterator();
        JSONArray packagesArray = new JSONArray();
        while(processedPackages.hasNext())
        {
            Map.Entry<String,String> processedPackage = processedPackages.next();
            JSONObject packageInfoObject = new JSONObject();
            packageInfoObject.put(NAME, processedPackage.getKey());
            packageInfoObject.put(SHA_1, processedPackage.getValue());
            packagesArray.put(packageInfoObject);
        }
        wafDataStore.storeAppPackages(JSONUtil.toDataFormat(packagesArray));
    }

}
