package com.syrevan.epub;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Book {
	private final String logTag = "ParseXML";
    /**
     * Set to true only at the end of parseXML or parseCoreXML, so it stays false whenever any
     * required parsing step threw.
     */
    boolean initialized = false;
    /**
     * Maps each manifest href, URL-decoded, to its item id; parseOpf fills it and
     * getSpineIndexForHref reads it.
     */
    Map hrefToId = new HashMap();
    /**
     * Maps a manifest id to its position in the final spine, after completeSpine has removed
     * linear="no" entries; values are boxed Integers.
     */
    Map idToSpineIndex = new HashMap();
    public boolean isRTL = false;
    public boolean isVerticalWriting = false;
    /**
     * Holds the content of the last meta whose name contains "cover"; each manifest id is compared
     * with it case-insensitively.
     */
    String coverId = "";
    int selectedSpineIndex = -1;
    public Item coverItem = null;
    public String etc = "";
    public boolean isDirectRead = false;
    public boolean isPubCoder = false;
    /**
     * Collects one PlatformOptions per platform element read by parseDisplayOptions.
     */
    DisplayOptions displayOptions = new DisplayOptions();
    
    public Book() {
    	isDirectRead = false;
    }
    
    
    
    public Book(boolean _isDirectRead) {
    	isDirectRead = _isDirectRead;
	}



    /**
     * Set to true as soon as encryption.xml parses as XML, even when it holds no entries.
     */
    boolean hasEncryption;
    public EncryptionData encryption;
    public String displayOptionsXMLPath;
    
    /**
     * The display options may set this either way, but the OPF's rendition:layout can only set it
     * to true; parseOpf runs after loadDisplayOptions, so the OPF can turn fixed layout on but
     * never off.
     */
    public boolean isFixedLayout;
	/**
	 * Both hold one of the Spread or Orientation constants below; the OPF rendition meta values
	 * replace the auto default.
	 */
	public int spread = OrientationAuto, orientation = OrientationAuto;
	public int fixedWidth, fixedHeight;
	public double fixedRatio;
    /**
     * The caller must set this and fileName before checkBasicPaths; resolveBasePaths then replaces
     * it with a URL prefix.
     */
    public String baseDirectory = new String();
	public String fileName = new String();
	public String ePubPath = new String();
	public String opfPath = new String();
	/**
	 * Parent of opfPath; spine full paths, media overlay paths, CSS URLs and the cover URL are all
	 * resolved against it.
	 */
	public String opfDir = new String();
	public String ncxPath = new String();
	public String pureName = new String();
	public String mediaOverlayPath = new String();
    public MediaOverlayData bodySequence = new MediaOverlayData();
    public String title = new String();
	public String creator = new String();
	public String publisher = new String();
	public String subject = new String();
	public String source = new String();
	public String rights = new String();
	public String identifier = new String();
	public String language = new String();
	public String date = new String();
	public String type = new String();
	public String description = new String();
	/**
	 * Holds Item objects in OPF document order.
	 */
	public ArrayList manifest = new ArrayList();
	/**
	 * Holds ItemRef objects; completeSpine removes linear="no" entries for reflowable books and
	 * moves them to spineForLinearNo.
	 */
	public ArrayList spine = new ArrayList();
	public ArrayList guide = new ArrayList();
	public ArrayList spineForLinearNo = new ArrayList();
	/**
	 * Set by getNCXName: 0 selects parseNCX0 for a navPoint-based NCX, and 1 selects parseNCX1 for
	 * an anchor-based nav document.
	 */
	public int ncxType;
	public NavPoints navMap = new NavPoints();
	/**
	 * Taken from the spine's toc attribute; getNCXName may overwrite it with "ncx" or "toc" while
	 * searching.
	 */
	public String NCXID = new String();
	public int res0, res1, res2;
	
	/**
	 * Reads the stream line by line as UTF-8 and appends "\n" after every line, so line endings
	 * become "\n" and the result ends with a newline even when the input did not. A read error is
	 * printed and the text read so far is returned; the stream is closed in every case.
	 */
	private static String readStreamAsString(InputStream input) throws UnsupportedEncodingException {
    	BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } 
        catch (IOException e) {
            e.printStackTrace();
        } 
        finally {
            try {
                input.close();
            } 
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
	}
	
	/**
	 * Returns the whole text of the first match, or an empty string when nothing matches, so the
	 * result is never null. The pattern is compiled again on each call.
	 */
	private String findFirstMatch(String text, String pattern) {
		Pattern compiled = Pattern.compile(pattern);
	    Matcher matcher = compiled.matcher(text);
	    String rtl = "";
	    if(matcher.find()) {
	        // You can use matcher.group(1) for just the first group
	        // matcher.group(0) will return the whole match
	        rtl = matcher.group(0);
	    }
	    return rtl;
	}
	
	/**
	 * Any failure here, such as an absent file or bad XML, is swallowed and isFixedLayout is reset
	 * to false, so a book without this file still loads. Platforms added before a failure stay in
	 * displayOptions.
	 */
	private void loadDisplayOptions() {
		displayOptionsXMLPath = ePubPath + "/" + "META-INF/com.apple.ibooks.display-options.xml";
		try {
			parseDisplayOptions();
		}
		catch (Exception e) {
			isFixedLayout = false;
		}
	}
	
	private void resolveBasePaths(int port) { 
		//add http://
		if(baseDirectory.charAt(baseDirectory.length()-1) == '/') {
			baseDirectory = baseDirectory.substring(0, baseDirectory.length()-1);
		}
		
		if(isDirectRead) {
			baseDirectory = "file://" + baseDirectory;
		}
		else {
			baseDirectory = "http://" + "localhost" + ":" + port; 
		}
		
		pureName = stripExtension(fileName);
		ePubPath = baseDirectory + '/' + pureName;
	}
	
	/**
	 * Cuts at the last dot, so "a.b.epub" becomes "a.b"; a name without a dot is returned
	 * unchanged.
	 */
	private String stripExtension(String fname) {
		if(fname == null) return null;
		int pos = fname.lastIndexOf(".");
		if(pos == -1) return fname;
		return fname.substring(0, pos);
	}
	
	/**
	 * new Handler() binds to the Looper of the calling thread and throws if that thread has none.
	 * The posted ChapterPostTask runs only after the current message on that thread finishes.
	 */
	private void postParsedCallback() {
		Handler h = new Handler();
		h.post(new ChapterPostTask(this));
	}
	
	/**
	 * Matches on file names only. It takes the last path segment of the spine entry's fullPath and
	 * of each navPoint sourcePath, URL-decodes both and compares them case-insensitively; the
	 * first navPoint that matches supplies the title. Example: ".../Text/ch%201.xhtml" and
	 * "Text/ch 1.xhtml" both reduce to "ch 1.xhtml" and match. Any exception, including an
	 * out-of-range index, returns null.
	 */
	String getSpineChapterTitle(int spineIndex) {
		String chapterTitle = null;
		
		try {
			ItemRef ref = (ItemRef)spine.get(spineIndex);
			
			String _fullPath = ref.fullPath;
			
			File fileName = new File(_fullPath);
			String fileNameInfo = fileName.getName();
			fileNameInfo = URLDecoder.decode(fileNameInfo, "UTF-8");
			
			for(int i=0; i<navMap.getSize(); i++) {
				NavPoint np = navMap.getNavPoint(i);
				String _sourcePath = np.sourcePath;
				
				// Keeps the text after the first '#'. When there is no '#', indexOf returns -1, so
				// the +1 gives 0 and the whole string is kept.
				_sourcePath = np.sourcePath.substring(np.sourcePath.indexOf("#")+1);
				
				File fileName2 = new File(_sourcePath);
				String fileNameInfo2 = fileName2.getName();
				fileNameInfo2 = URLDecoder.decode(fileNameInfo2, "UTF-8");
				
				if(fileNameInfo2.equalsIgnoreCase(fileNameInfo)) {
					chapterTitle = np.text;
					break;
				}
			}
		}
		catch(Exception e) {
			return null;
		}
		
		// With no matching navPoint, only the first spine entry gets a fallback title; the others
		// stay null.
		if((chapterTitle == null) && (spineIndex == 0)) chapterTitle = "Title";
		
		return chapterTitle;
	}
	
	/**
	 * Returns the input unchanged when decoding fails, for example on a malformed % escape.
	 * URLDecoder also turns '+' into a space.
	 */
	String urlDecode(String url) {
		String decoded = url;
		try {
			decoded = URLDecoder.decode(url, "UTF-8");
		}
		catch(Exception e) {
		}
		return decoded;
	}
	
	/**
	 * Useful only after parseNCX has filled navMap. With an empty navMap every title is null
	 * except index 0, which gets "Title".
	 */
	void assignSpineTitles() {
		for(int i=0; i<spine.size(); i++) {
			ItemRef ref = (ItemRef)spine.get(i);
			ref.title = getSpineChapterTitle(i);
		}
	}

	/**
	 * Looks up the decoded href exactly in hrefToId first. Failing that, it scans the manifest for
	 * an href containing the string; there is no break, so the last containing item wins. Example:
	 * "ch2.xhtml" matches an item with href "Text/ch2.xhtml". An id missing from idToSpineIndex,
	 * such as a removed linear="no" entry, makes the unboxing throw, which is caught. An unknown
	 * href also resolves to spine index 0.
	 */
	int getSpineIndexForHref(String href) {
		href = urlDecode(href);
		
		String idref = (String)hrefToId.get(href);
		
		if(idref == null || idref.length() == 0) {
			for(int i=0; i<manifest.size(); i++) {
				Item item = (Item)manifest.get(i);
				if(item.href.contains(href)) {
					idref = item.identifier;
				}
			}
		}

		int spineIndex = 0;
		if(idref != null) {
			if(idref.length() == 0) {
				spineIndex = 0;
			}
			else {
				try {
					spineIndex = (Integer)idToSpineIndex.get(idref);
				}
				catch(Exception e) {
					spineIndex = 0;
				}
			}
		}
		return spineIndex;
	}

	/**
	 * Both errors are rethrown through sneakyThrow, so callers see them unchecked. Paths are
	 * resolved only while ePubPath is empty, so a second call does not add the URL prefix twice.
	 */
	public void checkBasicPaths(int port) {
		try {
			if(baseDirectory.isEmpty() || fileName.isEmpty()) {
				throw new InvalidBookException("FileName or BaseDirectory is mission.");
			}
			
			if(ePubPath.isEmpty()) resolveBasePaths(port);
		}
		catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Fetches every manifest item whose href contains ".css" and sets isRTL when any of them has
	 * "direction" ":" "rtl" with optional whitespace. The pattern is case-sensitive. A failed
	 * fetch yields "" and so no match. isRTL is never cleared here, so an rtl
	 * page-progression-direction from the OPF stays set.
	 */
	public void checkRTLInCSS() {
		for(int i=0; i<manifest.size(); i++) {
			Item item = (Item)manifest.get(i);
			if(item.href.contains(".css")) {
				String css = opfDir + "/" + item.href;
				
				String str = getStringFromURL(css);
				
				String pattern = "direction\\s*:\\s*rtl";
				String one = findFirstMatch(str, pattern);
				
				if(one == null) {
					break;
				}
				if(one.isEmpty()==false) {
					isRTL = true;
				}
			}
		}
	}
	
	/**
	 * Needs manifest and spine from parseOpf. When getNCXName finds nothing, string concatenation
	 * turns its null into "null", and parseNCX0 and parseNCX1 return early on that path. The same
	 * applies to href and media overlay paths below.
	 */
	public void completeSpine() {
		log("completeSpine()");
		ncxPath = opfDir + "/" + getNCXName();
		
		// The size is captured before any removal, and the removal loop runs backwards so deleting
		// an entry does not shift indices that are still to be visited.
		int spinesize = spine.size();
		
		for (int i=0; i<spine.size(); i++) {
			ItemRef ref = (ItemRef)spine.get(i);
			String href = getHRef(ref.idRef);
			
			ref.fullPath = opfDir+"/"+href;
			ref.href = href;
			
			boolean hasMOP = hasMediaOverlay(ref.idRef);

			if (hasMOP) {
				String mediafile = getMediaOverlayIdentifier(ref.idRef);

				ref.mediaOverlayPath = opfDir+"/"+getHRef(mediafile);
				ref.hasMediaOverlay = true;
			}
		}
		
		// Only reflowable books drop entries whose linear value contains "no"; fixed-layout books
		// keep every page in the spine.
		if(isFixedLayout == false) {
			for(ItemRef ref : (ArrayList<ItemRef>)spine) {
				if(ref.linear.contains("no")) {
					spineForLinearNo.add(ref);
				}
			}
			
			for(int i=spinesize-1;i>=0;i--) {
				ItemRef ref = (ItemRef)spine.get(i);
				if(ref.linear.contains("no")) {
					spine.remove(i);
				}
			}
		}
		
		// Built after removal so the indices match the final spine. If an idref appears twice, its
		// last position is kept.
		for (int i=0; i<spine.size(); i++) {
			ItemRef ref = (ItemRef)spine.get(i);
			idToSpineIndex.put(ref.idRef, i);
		}
	}
	
	public void debug(String text) {
		// Writes only when Setting.isDebug() is true, whereas log always writes.
		if(Setting.isDebug()) {
			Log.w("EPub", text);
		}
	}

	/**
	 * Returns "" for an empty spine or an index past the end. A negative index reaches
	 * ArrayList.get and throws. The title is null until assignSpineTitles has run.
	 */
	public String getChapterTitle(int spinePosition) {
		if (spine == null || spine.size() == 0) {
			return "";
		}
		else if (spinePosition > spine.size() - 1) {
			return "";
		}
		
		ItemRef ref = (ItemRef)spine.get(spinePosition);
		return ref.title;
	}
	
	public String getCoverURL() {
		if(coverItem != null) {
			return opfDir + "/" + coverItem.href;
		}
		else {
			return null;
		}
	}

	/**
	 * Linear search by exact id; returns the first matching item's href, or null when none
	 * matches.
	 */
	public String getHRef(String absref) {
		for (int i=0; i<manifest.size(); i++) {
			Item item = (Item)manifest.get(i);
			if(item.identifier.equals(absref)) {
				return item.href;
			}
		}
		return null;
	}

	/**
	 * Strips a namespace prefix: "dc:title" becomes "title", and a name without ':' is returned as
	 * is.
	 */
	public String getLocalName(String tagName) {
		if(tagName == null) return null;
		int pos = tagName.lastIndexOf(":");
		if(pos == -1) return tagName;
		int start = pos+1;
		int end = tagName.length();
		return tagName.substring(start, end);
	}
	
	public String getMediaOverlayIdentifier(String absref) {
		for (int i=0; i<manifest.size(); i++) {
			Item item = (Item)manifest.get(i);
			if(item.identifier.equals(absref)) {
				return item.mediaOverlayIdentifier;
			}
		}
		return null;
	}

	/**
	 * Search order: the id in NCXID (replaced by "ncx" when empty or containing "null") with
	 * ncxType 0, then id "toc" with ncxType 1, then the first item whose properties contain "nav"
	 * with ncxType 1. When nothing matches, it returns null, leaves ncxType unchanged and NCXID
	 * ends as "toc".
	 */
	public String getNCXName() {
		if (NCXID == null || NCXID.length() == 0 || NCXID.contains("null")) {
			NCXID = "ncx";
		}
		for (int i=0; i<manifest.size(); i++) {
			Item item = (Item)manifest.get(i);
			if(item.identifier.equals(NCXID)) {
				ncxType = 0;
				return item.href;
			}
		}

		NCXID = "toc";
		for (int i=0; i<manifest.size(); i++) {
			Item item = (Item)manifest.get(i);
			if(item.identifier.equals(NCXID)) {
				ncxType = 1;
				return item.href;
			}
		}
		
		for (int i=0; i<manifest.size(); i++) {
			Item item = (Item)manifest.get(i);
			if(item.properties.contains("nav")) {
				ncxType = 1;
				return item.href;
			}
		}
		
		return null;
	}
	
	public String getParentPath(String opfPath) {
		String ret = new File(opfPath).getParent();
		if (ret.contains("http:"))
			ret = ret.replace("http:", "http:/");
		return ret;

	}

	/**
	 * Returns "" on any IOException; MalformedURLException is a subclass, so a bad URL also gives
	 * "".
	 */
	public String getStringFromURL(String url) { 
		String result = "";
		try {
			URL urls = new URL(url);
			URLConnection conn = urls.openConnection();
			InputStream stream = conn.getInputStream();
			result = readStreamAsString(stream);
		}
		catch (java.io.IOException e) {
		}
		return result;
	}

	public String getXML(String path) {
		InputStream stream = null;
		try {
			if(path.startsWith("file")) {
				String filePath = removeFilePrefix(path);
				File file = new File(filePath);
				stream = new FileInputStream(file);
			}
			else {
			    if(path.startsWith("http")) {
			    	URL url = new URL(path);
			    	stream = url.openStream();
				}
				else {
			    	File file = new File(path);
			    	stream = new FileInputStream(file);
				}
			}
			StringBuffer sb = new StringBuffer();
			char b[] = new char[4096];
			try (Reader reader = new InputStreamReader(stream, "UTF-8")) {
				for (int n;(n = reader.read(b)) != -1;) {
					sb.append(b,0,n);
				}
			}
			
			return sb.toString();
		}
		catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Returns false when no manifest item has this id, the same result as an item without a
	 * media-overlay attribute.
	 */
	public boolean hasMediaOverlay(String absref) {
		for (int i=0; i<manifest.size(); i++) {
			Item item = (Item)manifest.get(i);
			if(item.identifier.equals(absref)) {
				return item.hasMediaOverlay;
			}
		}
		return false;
	}
	
	public void log(String text) {
		Log.w("EPub", text);
	}

	/**
	 * Builds a MediaOverlayData tree from a SMIL body or seq node, keeping document order. Direct
	 * par children become Parallel entries holding their text and audio data, and each seq child
	 * is built recursively and added as a nested sequence. Other children, such as whitespace text
	 * nodes, fail both name checks and are skipped. A node named "body" (any case) gets identifier
	 * "body" and its attributes are ignored.
	 */
	public MediaOverlayData makeSequence(Node bodyNode) {
		MediaOverlayData mediaData = null;
		
		try {
			mediaData = new MediaOverlayData();
		 	String nodeName = bodyNode.getNodeName();
		 	if(nodeName.equalsIgnoreCase("body")) {
		 		mediaData.identifier = "body";
		 	}
		 	else {
		 		if(bodyNode.getAttributes().getNamedItem("id") != null) mediaData.identifier = bodyNode.getAttributes().getNamedItem("id").getNodeValue();
		 		if(bodyNode.getAttributes().getNamedItem("epub:textref") != null) mediaData.textRef = bodyNode.getAttributes().getNamedItem("epub:textref").getNodeValue();
		 		if(bodyNode.getAttributes().getNamedItem("epub:type") != null) mediaData.type = bodyNode.getAttributes().getNamedItem("epub:type").getNodeValue();
		 	}
		 	
		 	NodeList mediaNodeList = bodyNode.getChildNodes();
		 	for (int k=0;k<mediaNodeList.getLength();k++) {
		 		Node node = mediaNodeList.item(k);
		 		String name = node.getNodeName();
		 		name = getLocalName(name);
		 		if(name.equalsIgnoreCase("par")) {
		 			Parallel par = new Parallel();
		 			if(node.getAttributes().getNamedItem("id") != null) par.identifier = node.getAttributes().getNamedItem("id").getNodeValue();
		 			if(node.getAttributes().getNamedItem("epub:type") != null) par.type = node.getAttributes().getNamedItem("epub:type").getNodeValue();
		 			
		 			NodeList parNodeList = node.getChildNodes();
		 			for(int z=0; z<parNodeList.getLength(); z++) {
		 				Node parNode = parNodeList.item(z);
		 				String parNodeName = parNode.getNodeName();
		 				parNodeName = getLocalName(parNodeName);
		 				
		 				// When a par has several text or audio children, the later one overwrites
		 				// the earlier values.
		 				if(parNodeName.equalsIgnoreCase("text")) {
		 					if(parNode.getAttributes().getNamedItem("id") != null) par.data.identifier = parNode.getAttributes().getNamedItem("id").getNodeValue();
		 					if(parNode.getAttributes().getNamedItem("src") != null) par.data.source = parNode.getAttributes().getNamedItem("src").getNodeValue();
		 				}
		 				if(parNodeName.equalsIgnoreCase("audio")) {
		 					if(parNode.getAttributes().getNamedItem("id") != null) par.timing.identifier = parNode.getAttributes().getNamedItem("id").getNodeValue();
		 					if(parNode.getAttributes().getNamedItem("src") != null) par.timing.source = parNode.getAttributes().getNamedItem("src").getNodeValue();
		 					if(parNode.getAttributes().getNamedItem("clipBegin") != null) par.timing.clipBegin = parNode.getAttributes().getNamedItem("clipBegin").getNodeValue();
		 					if(parNode.getAttributes().getNamedItem("clipEnd") != null) par.timing.clipEnd = parNode.getAttributes().getNamedItem("clipEnd").getNodeValue();
		 				}
		 			}
		 			// Called after all children are read, so any clipBegin and clipEnd found are
		 			// already set on the timing.
		 			par.timing.parseClipTimes();
		 			mediaData.addParallel(par);
		 		}
		 		
		 		if(name.equalsIgnoreCase("seq")) {
		 			MediaOverlayData ld = makeSequence(node);
			 		mediaData.addSequence(ld);
		 		}
		 	}
			return mediaData;
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void parseContainer() {
		String xmlPath = ePubPath + "/" + "META-INF/container.xml";
		
		try {
			URL url = new URL(xmlPath);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(1000);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(conn.getInputStream());
			NodeList nodeList = doc.getElementsByTagName("rootfile");
			Node node = nodeList.item(0);
			String fullPath = node.getAttributes().getNamedItem("full-path").getNodeValue();
			opfPath = ePubPath + '/' + fullPath;
			opfDir = getParentPath(opfPath);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Same steps as parseXML, without the CSS direction scan and the posted callback. A failure in
	 * parseEncryption is only printed, so a book without a readable encryption.xml still loads.
	 * Container parsing must precede parseOpf because it sets opfPath and opfDir.
	 */
	public void parseCoreXML(int port) {
		try {
			checkBasicPaths(port);
			try {
				parseEncryption();
			} catch(Exception e) {
				e.printStackTrace();
			}
			parseContainer();
			loadDisplayOptions();
			parseOpf();
			initialized = true;
		}
		catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Each platform element becomes a PlatformOptions that is added before its options are read. A
	 * "fixed-layout" option with value "true" or "false" sets isFixedLayout, and the last such
	 * option in the document wins. A platform or option without a name attribute throws, and
	 * loadDisplayOptions then resets isFixedLayout.
	 */
	public void parseDisplayOptions() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(displayOptionsXMLPath);
			NodeList nodeList = doc.getElementsByTagName("platform");
			for(int i=0; i<nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				
				PlatformOptions platformOptions = new PlatformOptions();
				displayOptions.platforms.add(platformOptions);
				platformOptions.name = node.getAttributes().getNamedItem("name").getNodeValue();
				NodeList subNodeList = node.getChildNodes();
				for(int k=0; k<subNodeList.getLength(); k++) {
					Node subNode = subNodeList.item(k);
					if(subNode.getNodeName().equals("option")) {
						PlatformOption platformOption = new PlatformOption();
						platformOption.name = subNode.getAttributes().getNamedItem("name").getNodeValue();
						platformOption.value = subNode.getTextContent();
						
						if(platformOption.name.equals("fixed-layout") && platformOption.value.equals("true")) isFixedLayout = true;
						else if(platformOption.name.equals("fixed-layout") && platformOption.value.equals("false")) isFixedLayout = false;
						
						platformOptions.options.add(platformOption);
					}
				}
			}
		}
		catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Top-level EncryptedData and EncryptedKey elements are found by exact tag name, while their
	 * children are matched after getLocalName strips any prefix. Both entry kinds share the same
	 * child handling: EncryptionMethod, KeyInfo with resource, KeyName and RetrievalMethod, and
	 * CipherData with CipherReference and CipherValue. A repeated child replaces the earlier one
	 * on the entry. The uuid on the root element is optional.
	 */
	public void parseEncryption() {
		String xmlPath = ePubPath + "/" + "META-INF/encryption.xml";
		
		try {
			URL url = new URL(xmlPath);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(1000);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(conn.getInputStream());
			encryption = new EncryptionData();
			hasEncryption = true;
			if(doc.getDocumentElement().getAttributes().getNamedItem("uuid") != null)  encryption.uuid = doc.getDocumentElement().getAttributes().getNamedItem("uuid").getNodeValue();

			//Read EncryptedData
			NodeList nodeList = doc.getElementsByTagName("EncryptedData");
			for(int i=0; i<nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				EncryptedDataEntry ede = new EncryptedDataEntry();
 
				if(node.getAttributes().getNamedItem("Id") != null)  ede.identifier = node.getAttributes().getNamedItem("Id").getNodeValue();
				NodeList subNodeList = node.getChildNodes();
				for(int k=0; k<subNodeList.getLength(); k++) {
					Node subNode = subNodeList.item(k);
					String subNodeName = subNode.getNodeName();
					subNodeName = getLocalName(subNodeName);
					if(subNodeName.equals("EncryptionMethod")) {
						EncryptionMethod em = new EncryptionMethod();
						if(subNode.getAttributes().getNamedItem("Algorithm") != null) em.algorithm = subNode.getAttributes().getNamedItem("Algorithm").getNodeValue();
						ede.encryptionMethod = em;
					}
					if(subNodeName.equals("KeyInfo")) {
						KeyInfo ki = new KeyInfo();
						NodeList subNodeList2 = subNode.getChildNodes();
						for(int n=0; n<subNodeList2.getLength(); n++) {
							Node subNode2 = subNodeList2.item(n);
							String subNodeName2 = subNode2.getNodeName();
							subNodeName2 = getLocalName(subNodeName2);
							if(subNodeName2.equals("resource")) { ki.resource = subNode2.getTextContent(); }
							if(subNodeName2.equals("KeyName")) { ki.keyName = subNode2.getTextContent(); }
							if(subNodeName2.equals("RetrievalMethod")) {
								RetrievalMethod rm = new RetrievalMethod();
								if(subNode2.getAttributes().getNamedItem("URI") != null) rm.uri = subNode2.getAttributes().getNamedItem("URI").getNodeValue();
								if(subNode2.getAttributes().getNamedItem("Type") != null) rm.type = subNode2.getAttributes().getNamedItem("Type").getNodeValue();
								ki.retrievalMethod = rm;
							}
						}
						ede.keyInfo = ki;
					}
					if(subNodeName.equals("CipherData")) {
						CipherData cd = new CipherData();
						NodeList subNodeList2 = subNode.getChildNodes();
						for(int n=0; n<subNodeList2.getLength(); n++) {
							Node subNode2 = subNodeList2.item(n);
							String subNodeName2 = subNode2.getNodeName();
							subNodeName2 = getLocalName(subNodeName2);
							
							if(subNodeName2.equals("CipherReference")) {
								if(subNode2.getAttributes().getNamedItem("URI") != null) cd.cipherReference = subNode2.getAttributes().getNamedItem("URI").getNodeValue();
							}
							if(subNodeName2.equals("CipherValue")) cd.cipherValue = subNode2.getTextContent();
						}
						ede.cipherData = cd;
					}
				}
				encryption.encryptedData.add(ede);
			}
			
			//Read EncryptedKey
			nodeList = doc.getElementsByTagName("EncryptedKey");
			for(int i=0; i<nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
	
				EncryptedKeyEntry eke = new EncryptedKeyEntry();
 
				if(node.getAttributes().getNamedItem("Id") != null)  eke.identifier = node.getAttributes().getNamedItem("Id").getNodeValue();
				NodeList subNodeList = node.getChildNodes();
				for(int k=0; k<subNodeList.getLength(); k++) {
					Node subNode = subNodeList.item(k);
					String subNodeName = subNode.getNodeName();
					subNodeName = getLocalName(subNodeName);
					if(subNodeName.equals("EncryptionMethod")) {
						EncryptionMethod em = new EncryptionMethod();
						if(subNode.getAttributes().getNamedItem("Algorithm") != null) em.algorithm = subNode.getAttributes().getNamedItem("Algorithm").getNodeValue();
						eke.encryptionMethod = em;
					}
					if(subNodeName.equals("KeyInfo")) {
						KeyInfo ki = new KeyInfo();
						NodeList subNodeList2 = subNode.getChildNodes();
						for(int n=0; n<subNodeList2.getLength(); n++) {
							Node subNode2 = subNodeList2.item(n);
							String subNodeName2 = subNode2.getNodeName();
							subNodeName2 = getLocalName(subNodeName2);
							if(subNodeName2.equals("resource")) { ki.resource = subNode2.getTextContent(); }
							if(subNodeName2.equals("KeyName")) { ki.keyName = subNode2.getTextContent(); }
							if(subNodeName2.equals("RetrievalMethod")) {
								RetrievalMethod rm = new RetrievalMethod();
								if(subNode2.getAttributes().getNamedItem("URI") != null) rm.uri = subNode2.getAttributes().getNamedItem("URI").getNodeValue();
								if(subNode2.getAttributes().getNamedItem("Type") != null) rm.type = subNode2.getAttributes().getNamedItem("Type").getNodeValue();
								ki.retrievalMethod = rm;
							}
						}
						eke.keyInfo = ki;
					}
					if(subNodeName.equals("CipherData")) {
						CipherData cd = new CipherData();
						NodeList subNodeList2 = subNode.getChildNodes();
						for(int n=0; n<subNodeList2.getLength(); n++) {
							Node subNode2 = subNodeList2.item(n);
							String subNodeName2 = subNode2.getNodeName();
							subNodeName2 = getLocalName(subNodeName2);
							
							if(subNodeName2.equals("CipherReference")) {
								if(subNode2.getAttributes().getNamedItem("URI") != null) cd.cipherReference = subNode2.getAttributes().getNamedItem("URI").getNodeValue();
							}
							if(subNodeName2.equals("CipherValue")) cd.cipherValue = subNode2.getTextContent();
						}
						eke.cipherData = cd;
					}
				}
				encryption.encryptedKeys.add(eke); 
			}
			debug("parseEncryption finished");
		}
		catch (Exception e) {
			e.printStackTrace();
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Returns null when mediaOverlayPath contains "null", which completeSpine produces when the
	 * overlay id has no manifest item. Only the first body element is used.
	 */
	public MediaOverlayData parseMediaOverlay(ItemRef ref) {
		try {
			String url = ref.mediaOverlayPath;
			if(url.contains("null")) return null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			Document doc = builder.parse(url);
			NodeList bodyNodeList = doc.getElementsByTagName("body");
			Node bodyNode = bodyNodeList.item(0);
			return makeSequence(bodyNode);
		}
		catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Dispatches on ncxType, which getNCXName sets from inside completeSpine, so completeSpine
	 * must run first. Both parsers also read idToSpineIndex to assign chapter indices.
	 */
	public void parseNCX() {
		try {
			if(ncxType == 0) parseNCX0();
			else parseNCX1();
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * getElementsByTagName returns every navPoint in document order, nested ones included, so
	 * navMap is a flat pre-order list. index counts entries in that order.
	 */
	public void parseNCX0() {
		try {
			String url = ncxPath;
			if(url.contains("null")) return;
			URL urls = new URL(url);
			URLConnection conn = urls.openConnection();
			conn.setConnectTimeout(1000);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(conn.getInputStream());
			
			NodeList navPointList = doc.getElementsByTagName("navPoint");
			int index = 0;
			for(int i=0; i<navPointList.getLength(); i++) {
				Node navPoint = navPointList.item(i);
				String name = navPoint.getNodeName();
				name = getLocalName(name);
				if(name.equals("navPoint")) {
					
					NavPoint np = new NavPoint();

					NodeList navPointSubList = navPoint.getChildNodes();
					for(int k=0; k<navPointSubList.getLength(); k++) {
						Node navPointSub = navPointSubList.item(k);
						// Child names are compared exactly, so prefixed navLabel, text or content
						// elements are not read. With several text children, the last one wins.
						if(navPointSub.getNodeName().equals("navLabel")) {
							NodeList navLabelSubList = navPointSub.getChildNodes();
							for(int z=0; z<navLabelSubList.getLength(); z++) {
								Node navLabel = navLabelSubList.item(z);
								if(navLabel.getNodeName().equals("text"))  np.text = navLabel.getTextContent();
							}
						}
						if(navPointSub.getNodeName().equals("content")) {
							np.sourcePathWithHashLocation = navPointSub.getAttributes().getNamedItem("src").getNodeValue();
							String hashLocation = null;
							// Splits off the fragment: "ch1.xhtml#sec2" gives sourcePath
							// "ch1.xhtml" and hashLocation "sec2"; without '#', hashLocation is
							// "".
							int pos = np.sourcePathWithHashLocation.indexOf('#');
							if (pos != -1) {
								np.sourcePath = np.sourcePathWithHashLocation.substring(0, pos);
								hashLocation = np.sourcePathWithHashLocation.substring(pos+1, np.sourcePathWithHashLocation.length());
							}
							else {
								np.sourcePath = np.sourcePathWithHashLocation;
								hashLocation = "";
							}
							np.hashLocation = hashLocation;
						}
					}
					// Depth counts enclosing navPoint elements: a navPoint directly inside navMap
					// has depth 0, and one nested in another navPoint has depth 1.
					Node parentNav = navPoint.getParentNode();
					int depth = 0;
					while((parentNav != null) && parentNav.getNodeName().equals("navPoint") ) {
						parentNav = parentNav.getParentNode();
						depth++;
					}
					np.depth = depth;
					np.index = index++;
					
					int spineIndex = getSpineIndexForHref(np.sourcePath);
					np.chapterIndex = spineIndex;
					navMap.addNavPoint(np);
				}
			}
		}
		catch (Exception e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Treats every a element in the nav document as an entry, wherever it sits, so all entries are
	 * flat with depth 0 and index equal to their position. An a element without href throws, and
	 * the exception is rethrown.
	 */
	public void parseNCX1() {
		 try {
			String url = ncxPath;
			if(url.contains("null")) return;
			URL urls = new URL(url);
			URLConnection conn = urls.openConnection();
			conn.setConnectTimeout(1000);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(conn.getInputStream());
			
			NodeList aList = doc.getElementsByTagName("a");
			for(int i=0; i<aList.getLength(); i++) {
				NavPoint navPoint = new NavPoint();
				Node aNode = aList.item(i);
				
				navPoint.sourcePathWithHashLocation = aNode.getAttributes().getNamedItem("href").getNodeValue();
				String hashLocation = null;
				int pos = navPoint.sourcePathWithHashLocation.indexOf('#');
				if (pos != -1) {
					navPoint.sourcePath = navPoint.sourcePathWithHashLocation.substring(0, pos);
					hashLocation = navPoint.sourcePathWithHashLocation.substring(pos+1, navPoint.sourcePathWithHashLocation.length());
				}
				else {
					navPoint.sourcePath = navPoint.sourcePathWithHashLocation;
					hashLocation = "";
				}
				navPoint.hashLocation = hashLocation;
				
				navPoint.text = aNode.getTextContent();
				navPoint.depth = 0;
				navPoint.index = i;
				
				int spineIndex = getSpineIndexForHref(navPoint.sourcePath);
				navPoint.chapterIndex = spineIndex;
				navMap.addNavPoint(navPoint);
			}
		}
		catch (Exception e) {
			throw sneakyThrow(e);
		}
	}

	public void parseOpf() {
		try {
			URL url = new URL(opfPath);
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(1000);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(conn.getInputStream());
			
			//META
			NodeList metaList = doc.getElementsByTagName("meta");
			// Reads meta elements anywhere in the OPF. The property form carries the rendition
			// settings in the element text, while the name/content form gives the cover id and
			// generator; a single element can match both.
			for(int i=0; i<metaList.getLength(); i++) {
				Node node = metaList.item(i);
				if(node.getAttributes().getNamedItem("property") != null) {
					String property = node.getAttributes().getNamedItem("property").getNodeValue();
					if (property.equals("rendition:layout")) {
						String vstr = node.getTextContent();
						{
							if (vstr != null) {
								if (vstr.equals("pre-paginated")) {
									// Only switches fixed layout on; any other layout value leaves
									// the earlier setting.
									isFixedLayout = true;
								}
							}
						}
					}
					if (property.equals("rendition:spread")) {
						String vstr = node.getTextContent();
						if (vstr != null) {
							// Values other than the five listed leave spread unchanged.
							if (vstr.equals("none")) {
								spread = SpreadNone;
							} else if (vstr.equals("landscape")) {
								spread = SpreadLandscape;
							} else if (vstr.equals("portrait")) {
								spread = SpreadPortrait;
							} else if (vstr.equals("both")) {
								spread = SpreadBoth;
							} else if (vstr.equals("auto")) {
								spread = SpreadAuto;
							}
						}
					}
					if(property.equals("rendition:orientation")) {
						String vstr = node.getTextContent();
						if(vstr != null) {
							if(vstr.equals("landscape")) {
								orientation = OrientationLandscape;
							}
							else if(vstr.equals("portrait")) {
								orientation = OrientationPortrait;
							}
							else if(vstr.equals("auto")) {
								orientation = OrientationAuto;
							}
						}
					}
				}
				if(node.getAttributes().getNamedItem("name") != null) {
					String name = node.getAttributes().getNamedItem("name").getNodeValue();
					// A meta with a name but no content attribute throws here and aborts the whole
					// OPF parse.
					String content = node.getAttributes().getNamedItem("content").getNodeValue();
					
					// Uses contains, so names such as "cover" or "cover-image" both match; the
					// last matching meta wins.
					if(name.contains("cover")) {
						coverId = content;
					}
					
					if(name.contains("generator")) {
						// Sets isPubCoder when the generator content contains this fixed string.
						if(content.contains("PubCoder")) {
							isPubCoder = true;
						}
					}
				}
			}
			
			//GET METADATA
			Node metadata = doc.getElementsByTagName("metadata").item(0);
			// getElementsByTagName matches qualified names, so the prefixed form is tried next; if
			// neither exists, the next line throws.
			if(metadata == null) {
				metadata = doc.getElementsByTagName("opf:metadata").item(0);
			}
			NodeList metaDataList = metadata.getChildNodes();
			String str = null;
			// Children are matched by local name, so "dc:creator" fills creator. Repeated elements
			// overwrite one another and the last one wins.
			for(int i=0; i<metaDataList.getLength(); i++) {
				Node metaData = metaDataList.item(i);
				str = metaData.getNodeName();
				str = getLocalName(str);
				if(str.equals("title"))  title = metaData.getTextContent();
				else if(str.equals("creator"))  creator = metaData.getTextContent();
				else if(str.equals("subject"))  subject = metaData.getTextContent();
				else if(str.equals("language"))  language = metaData.getTextContent();
				else if(str.equals("rights"))  rights = metaData.getTextContent();
				else if(str.equals("publisher"))  publisher = metaData.getTextContent();
				else if(str.equals("identifier"))  identifier = metaData.getTextContent();
				else if(str.equals("description"))  description = metaData.getTextContent();
				else if(str.equals("source"))  source = metaData.getTextContent();
				else if(str.equals("date"))  date = metaData.getTextContent();
			}
			
			//Get ITEMS
			NodeList itemList = doc.getElementsByTagName("manifest").item(0).getChildNodes();
			// The id, href and media-type attributes are required, and a missing one throws.
			// hrefToId is keyed by the decoded href, so "ch%201.xhtml" in the manifest and a
			// lookup of "ch 1.xhtml" agree.
			for(int i=0; i<itemList.getLength(); i++) {
				Node node = itemList.item(i);
				String nodeName = node.getNodeName();
				nodeName = getLocalName(nodeName);
				if(nodeName.equals("item")) {
					Item item = new Item();

					item.identifier = node.getAttributes().getNamedItem("id").getNodeValue();
					// A manifest id containing this marker, in any case, forces spread to
					// SpreadNone, overriding the rendition:spread meta read above.
					if(item.identifier.toLowerCase().contains("palaoo_options")) spread = SpreadNone;
					
					item.href = node.getAttributes().getNamedItem("href").getNodeValue();
					item.mediaType = node.getAttributes().getNamedItem("media-type").getNodeValue();
					
					if(node.getAttributes().getNamedItem("properties") != null) item.properties = node.getAttributes().getNamedItem("properties").getNodeValue();
					if(node.getAttributes().getNamedItem("media-overlay") != null)  {
						item.mediaOverlayIdentifier = node.getAttributes().getNamedItem("media-overlay").getNodeValue();
						item.hasMediaOverlay = true;
					}
					
					if(item.identifier.equalsIgnoreCase(coverId)) {
						coverItem = item;
					}
					manifest.add(item);
					
					String _href = urlDecode(item.href);
					hrefToId.put(_href, item.identifier);
				}
			}
			
			//Get SPINE
			Node spine = doc.getElementsByTagName("spine").item(0);
			
			// A spine without a toc attribute throws inside the try, and the catch sets NCXID to
			// "ncx".
			try {
				NCXID = spine.getAttributes().getNamedItem("toc").getNodeValue();
			}
			catch(Exception e) {
				NCXID = "ncx";
			}
			
			try {
				// Compared case-insensitively; a missing attribute leads to the catch and leaves
				// isRTL false. checkRTLInCSS can still set it afterwards.
				String rtl = spine.getAttributes().getNamedItem("page-progression-direction").getNodeValue();
				if(rtl.equalsIgnoreCase("rtl")) isRTL = true;
				else isRTL = false;
			} 
			catch(Exception e) {
				isRTL = false;
			}
			
			NodeList spineItemList = spine.getChildNodes();
			for(int i=0; i<spineItemList.getLength(); i++) {
				Node node = spineItemList.item(i);
				String nodeName = node.getNodeName();
				nodeName = getLocalName(nodeName);

				if(nodeName.equals("itemref")) {
					ItemRef ref = new ItemRef();

					ref.idRef = node.getAttributes().getNamedItem("idref").getNodeValue();

					//Check whether ItemRef has a linear attribute
					Node linearNode = node.getAttributes().getNamedItem("linear");
					// An itemref without linear counts as linear "yes"; completeSpine later drops
					// only values that contain "no".
					if(linearNode != null) ref.linear = linearNode.getNodeValue();
					else ref.linear = "yes";

					// this.spine is needed because the local Node named spine shadows the field.
					this.spine.add(ref);
				}
			}	
			
			// Fallback when no meta named the cover: the manifest nodes are scanned again for an
			// image item whose href or id contains "cover", and the last one found wins. The Item
			// built here is a new object and is not added to manifest.
			if(coverItem == null) {
				Node manifest = doc.getElementsByTagName("manifest").item(0);
				for(int i=0; i<manifest.getChildNodes().getLength(); i++) {
					Node node = manifest.getChildNodes().item(i);
					String nodeName = node.getNodeName();
					nodeName = getLocalName(nodeName);
					if(nodeName.equals("item")) {
						Item item = new Item();
						item.identifier = node.getAttributes().getNamedItem("id").getNodeValue();
						item.href = node.getAttributes().getNamedItem("href").getNodeValue();
						item.mediaType = node.getAttributes().getNamedItem("media-type").getNodeValue();
						if(item.mediaType.contains("image")) {
							if(item.href.contains("cover") || item.identifier.contains("cover")) {
								coverItem = item;
							}
						}
					}
				}
			}
			
			Node guide = doc.getElementsByTagName("guide").item(0);
			// The guide is optional; a reference keeps its default fields for any attribute it
			// lacks.
			if(guide!=null) {
				NodeList guideItemList = guide.getChildNodes();
				for(int i=0; i<guideItemList.getLength(); i++) {
					Node node = guideItemList.item(i);
					String nodeName = node.getNodeName();
					nodeName = getLocalName(nodeName);
					if(nodeName.equals("reference")) {
						Reference reference = new Reference();
						if(node.getAttributes().getNamedItem("type")!=null) {
							reference.type = node.getAttributes().getNamedItem("type").getNodeValue();
						}
						if(node.getAttributes().getNamedItem("title")!=null) {
							reference.title = node.getAttributes().getNamedItem("title").getNodeValue();
						}
						if(node.getAttributes().getNamedItem("href")!=null) {
							reference.href = node.getAttributes().getNamedItem("href").getNodeValue();
						}
						this.guide.add(reference);
					}
				}
			}
			// Runs last because it needs both manifest and spine.
			completeSpine();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw sneakyThrow(e);
		}
	}

	/**
	 * Full load in the order each step needs: paths, optional encryption, container, display
	 * options, then the OPF. checkRTLInCSS follows parseOpf because it uses manifest and opfDir.
	 * The callback is posted before initialized is set, but on a Looper thread it cannot run until
	 * this call returns.
	 */
	public void parseXML(int portNumber) {
		try {
			checkBasicPaths(portNumber);
			try {
				parseEncryption();
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			parseContainer();
			loadDisplayOptions();
			parseOpf();
			checkRTLInCSS();
			
			postParsedCallback();
			initialized = true;
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	public String removeFilePrefix(String url) {
		if(url == null) return null;
		int pos = url.lastIndexOf("file://");
		
		if(pos == -1) {
			return url;
		}
		else {
			return url.substring(7, url.length());
		}		
	}

	// Rethrows a checked exception without declaring it on the caller
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call site, so the compiler requires no throws
		// clause. The declared return value is never produced, which lets callers write "throw
		// sneakyThrow(e)".
		throw (T) thrown;
	}
		
	/**
	 * The non-auto spread values are distinct bits, 1, 2, 4 and 8; parseOpf assigns them one at a
	 * time and never combines them.
	 */
	public static final int SpreadAuto = 0; 
	public static final int SpreadNone = 8; 
	public static final int SpreadLandscape = 1; 
	public static final int SpreadPortrait = 2; 
	public static final int SpreadBoth = 4; 
	
	/**
	 * Orientation uses 0 for auto, like spread, which is why both fields default to
	 * OrientationAuto.
	 */
	public static final int OrientationAuto = 0; 
	public static final int OrientationLandscape = 1; 
	public static final int OrientationPortrait = 2; 
}
