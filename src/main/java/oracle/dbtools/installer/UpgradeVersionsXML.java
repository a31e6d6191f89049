package oracle.dbtools.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.XPaths;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads db/upgrade/upgrade_versions.xml once, at construction, and keeps the upgrade versions
 * later than the given schema version, their team folders, and the init, final and
 * update-schema-version scripts.
 */
public class UpgradeVersionsXML {

    private List<String> versions;

    private Map<String, List<String>> versionFolders;
    private Scripts initScripts;
    private Scripts finalScripts;
    private Scripts updVersionScripts;
    private static final String UPGRADEFOLDER = "upgrade/";
    private static final String UPGRADEVERSIONSXML = UPGRADEFOLDER + "upgrade_versions.xml";
    private static final String UPGRADE = "upgrade";
    private static final String TEAM = "team";
    private static final String SCRIPT = "script";
    private static final String INITSCRIPT = "init-script";
    private static final String FINALSCRIPT = "final-script";
    private static final String VERSIONSCRIPT = "update-schema-version";
    private static final String FILEPATH = "filePath";
    private static final String NAME = "name";
    private static final String VERSION = "version";

    /**
     * get the upgrade versions related configuration from the installer resources
     *
     * @param clResources
     *            the class loader resources holding the db scripts
     * @param params
     *            the config settings, are used to determine any ${xyz} when
     *            process the upgrade_versions.xml
     * @param schemaVer
     *            Get the upgrade resource > that are > schema version,
     * @return
     * @throws IOException
     */
    public static final UpgradeVersionsXML getUpgradeVersions(ClassLoaderResources clResources, Map<String, String> params, String schemaVer) throws IOException {
        return new UpgradeVersionsXML(clResources, params, schemaVer);
    }

    // constructor
    private UpgradeVersionsXML(ClassLoaderResources clResources, Map<String, String> params, String schemaVer) throws IOException {
        loadUpgradeVersions(clResources, params, schemaVer);
    }

    /**
     * is upgrade_versions.xml file specified, and if specified any version >
     * schemaVer configured for upgrade
     *
     * @throws IOException
     */
    private void loadUpgradeVersions(ClassLoaderResources clResources, Map<String, String> params, String schemaVer) throws IOException {
        // Every failure reaches the caller as an IOException. An IOException is rethrown as is,
        // and any other exception is wrapped.
        try {
            Resources resources = ResourcesContainer.builder(clResources).base("db/").build();

            // scriptXml is relative to the db/ folder which is the root referenced by
            // resources.get
            String scriptXml = UpgradeVersionsXML.UPGRADEVERSIONSXML;

            // The path is resolved under the db/ base. A missing file is an error, not a signal
            // that no upgrade is needed.
            Resource resource = resources.get(scriptXml);
            if (resource == null) {
                throw new IOException(InstallerMessages.format("ERR_RESOURCE_NULL", scriptXml));
            }
            try (InputStream content = resource.inputStream()) {
                if (content == null) {
                    throw new IOException(InstallerMessages.format("ERR_CONTENT_NULL", scriptXml));
                }
                versionsFromXML(content, params, schemaVer);
            }
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }
    }

    /**
     * parse the upgrade_versions.xml file and collect the upgrade versions
     * later than the configured schemaVer, their team folders and the init,
     * final and update-schema-version scripts.
     *
     * @param content
     * @param params
     * @param schemaVer
     * @throws IOException
     */
    private void versionsFromXML(InputStream content, Map<String, String> params, String schemaVer) throws IOException {

        try {
            // A version to compare against is required before parsing starts.
            if (NullOrEmpty.nullOrEmpty(schemaVer)) {
                throw new IOException(InstallerMessages.format("ERRORINVALIDSCHEMAVER", schemaVer));
            }
            // Stays null if the document has no child nodes. It becomes an empty list if no
            // upgrade element qualifies.
            versions = null;
            // Parse the XML
            Document doc = XPaths.parse(content);
            if (doc.hasChildNodes()) {
                versions = new ArrayList<>();
                NodeList upgradeNodeList = doc.getElementsByTagName(UpgradeVersionsXML.UPGRADE);
                // The script elements are read only when at least one upgrade element exists, even
                // if no version qualifies. Otherwise the three Scripts fields stay null.
                if (upgradeNodeList != null && upgradeNodeList.getLength() > 0) {
                    // read upgrade elements, inside of the upgrade, we find
                    // the team names, which represent the teams liable for
                    // maintaining the upgrade scripts.
                    for (int i = 0; i < upgradeNodeList.getLength(); i++) {

                        Node upgradeNode = upgradeNodeList.item(i);
                        // getElementsByTagName returns only elements, in document order and at any
                        // depth, so this cast holds and versions keeps file order.
                        Element e = (Element) upgradeNode;
                        // DOM getAttribute returns an empty string, not null, for a missing
                        // attribute, so emptiness is what signals absence.
                        String upgradeVersion = e.getAttribute(UpgradeVersionsXML.VERSION);
                        if (NullOrEmpty.nullOrEmpty(upgradeVersion)) {
                            throw new IllegalStateException(InstallerMessages.format("NOTFOUND_ATTR_NAME", UpgradeVersionsXML.VERSION,
                                    UpgradeVersionsXML.UPGRADEVERSIONSXML));
                        } else if (VersionFormat.isEarlierVersion(schemaVer, upgradeVersion)) {
                            // schemaVer < configured upgrade version, upgrade is
                            // required
                            versions.add(upgradeVersion);

                            // where to find the actual scripts that need to be
                            // run for
                            // this team in the form of /upgrade-version/team
                            // name
                            List<String> teamFolders = getTeamFolders(upgradeVersion, upgradeNode);
                            // A qualifying version with no team elements is still added to
                            // versions but gets no map entry. isUpgradeRequired then ignores it.
                            if (!NullOrEmpty.nullOrEmpty(teamFolders)) {

                                // Created lazily, so the map stays null when no version has team
                                // folders. LinkedHashMap keeps the file order. A repeated version
                                // replaces the earlier team list but appears twice in versions.
                                if (versionFolders == null) {
                                    versionFolders = new LinkedHashMap<>();
                                }
                                versionFolders.put(upgradeVersion, teamFolders);
                            }
                        }
                    }

                    // init-script, final-script and update-schema-version
                    // elements in the upgrade_versions.xml
                    initScripts = getScripts(params, doc, INITSCRIPT, UPGRADEFOLDER);
                    finalScripts = getScripts(params, doc, FINALSCRIPT, UPGRADEFOLDER);
                    updVersionScripts = getScripts(params, doc, VERSIONSCRIPT, UPGRADEFOLDER);
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // get the script configuration from an upgrade_versions.xml element, for
    // init scripts, final scripts and update-schema-version scripts
    private Scripts getScripts(Map<String, String> params, Document doc, String parentScriptElementName, String scriptfolder) throws Exception {
        // Returns null when the document has no element with this name.
        Scripts scripts = null;
        // All matching elements anywhere in the document are merged into one Scripts, in document
        // order.
        NodeList parentScriptNodeList = doc.getElementsByTagName(parentScriptElementName);
        if (parentScriptNodeList != null && parentScriptNodeList.getLength() > 0) {
            // script folder is the root, for example upgrade/
            scripts = new Scripts(scriptfolder);
            scripts.setScriptType(UPGRADE);
            
            for (int i = 0; i < parentScriptNodeList.getLength(); i++) {
                Node parentScriptNode = parentScriptNodeList.item(i);
                if (parentScriptNode instanceof Element && parentScriptNode.getNodeName().equals(parentScriptElementName)) {
                    NodeList scriptNodeList = parentScriptNode.getChildNodes();
                    // Only direct children named script count. Other children, such as whitespace
                    // text, are skipped.
                    for (int j = 0; j < scriptNodeList.getLength(); j++) {
                        Node scriptNode = scriptNodeList.item(j);
                        // only interested in script elements
                        if (scriptNode instanceof Element && scriptNode.getNodeName().equals(SCRIPT)) {
                            Element e = (Element) scriptNode;
                            String scriptName = e.getAttribute(NAME);
                            // An absent nls_descrip or filePath arrives as an empty string and is
                            // passed on unchanged.
                            String nlsDescrip = e.getAttribute("nls_descrip");
                            String filePath = e.getAttribute(FILEPATH);
                            if (NullOrEmpty.nullOrEmpty(scriptName)) {
                                throw new IllegalStateException(
                                        InstallerMessages.format("NOTFOUND_ATTR_NAME", NAME, UpgradeVersionsXML.UPGRADEVERSIONSXML));
                            }

                            // this script you run, and any arguments it has
                            // from the script node
                            List<String> args = ScriptXML.getArguments(scriptName, scriptNode, params, UpgradeVersionsXML.UPGRADEVERSIONSXML);
                            scripts.create(scriptName, args, nlsDescrip, filePath);
                        }
                    }
                }
            }
        }
        return scripts;
    }

    /**
     * Never returns null. The list is empty when the upgrade element has no direct team children,
     * and it keeps file order.
     */
    private List<String> getTeamFolders(String version, Node upgradeNode) throws Exception {

        List<String> teams = new ArrayList<>();

        if (upgradeNode.hasChildNodes()) {
            NodeList teamNodeList = upgradeNode.getChildNodes();
            for (int i = 0; i < teamNodeList.getLength(); i++) {
                Node teamNode = teamNodeList.item(i);
                if (teamNode instanceof Element && teamNode.getNodeName().equals(TEAM)) {
                    Element e = (Element) teamNode;
                    String name = e.getAttribute(NAME);
                    if (NullOrEmpty.nullOrEmpty(name)) {
                        throw new IllegalStateException(
                                InstallerMessages.format("NOTFOUND_ATTR_NAME", NAME, UpgradeVersionsXML.UPGRADEVERSIONSXML));
                    }
                    // upgrade scripts we need to run are in the team folder
                    // of the upgrade version
                    teams.add(getVersionTeamFolder(version, name));
                }
            }
        }
        return teams;
    }

    private String getVersionTeamFolder(String version, String teamName) {
        // e.g. upgrade/3.0.4.000.0954/adt/
        return UpgradeVersionsXML.UPGRADEFOLDER + version + "/" + teamName + "/";
    }

    // list of upgrade versions > schemaVer, in the order listed in the
    // upgrade_versions.xml
    protected List<String> getVersions() {
        // Null when the document had no child nodes.
        return versions;
    }

    /**
     *
     * @return Map<String, List<String>> (key is a upgrade version, value is the
     *         list of teams, each team has named folder where the upgrade
     *         scripts are located for that team)
     */
    public Map<String, List<String>> getVersionFolders() {
        // Null when no qualifying version has at least one team folder.
        return versionFolders;
    }

    /**
     * Null when there is no init-script element, or no upgrade element at all.
     */
    public Scripts getInitialScripts() {
        return initScripts;
    }

    public Scripts getFinalScripts() {
        return finalScripts;
    }

    public Scripts getUpdateVersionScripts() {
        return updVersionScripts;
    }

    protected boolean isUpgradeRequired() {
        // An upgrade is needed only when some version later than the schema version lists at least
        // one team.
        if (versionFolders == null || versionFolders.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
}
