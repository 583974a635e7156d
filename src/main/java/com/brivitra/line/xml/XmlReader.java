/*
 * Loads settings from files under InitConfig.SER_ROOT_PATH. readDbConfig copies
 * config/dbconfig.xml into InitConfig's node and database fields. loadingPakages builds a jPOS
 * packager from a file in config/iso/, and in mode 3 it rewrites the file first.
 */
package com.brivitra.line.xml;

import com.brivitra.line.config.InitConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jpos.iso.packager.GenericValidatingPackager;
import org.w3c.dom.Element;

/**
 * Reads the settings files under the root path: config/dbconfig.xml and the ISO-8583 packagers
 * in config/iso/.
 */
public class XmlReader {

	/** Listener packager whose odd-length BCD fields 2 and 35 are padded with 'F'. */
	public static final int PACKAGER_F_PADDED = 3;

	public static void readDbConfig() throws Exception {
		// Each tag is searched for anywhere in the document and the first match is used. If a tag
		// is missing, item(0) is null and the call throws.
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(InitConfig.SER_ROOT_PATH + "config/dbconfig.xml")).getDocumentElement();
		InitConfig.SER_NODE = text(e, "node");
		InitConfig.DB_TYPE = text(e, "type");
		InitConfig.DB_DRIVER = text(e, "driver");
		InitConfig.DB_URL = text(e, "url");
		InitConfig.DB_USERNAME = text(e, "username");
		InitConfig.DB_PASSWORD = text(e, "password");
		// The string fields are already assigned at this point, so a non-numeric pool value throws
		// NumberFormatException after they have changed.
		InitConfig.DB_MIN_SIZE = Integer.parseInt(text(e, "minpool"));
		InitConfig.DB_MAX_SIZE = Integer.parseInt(text(e, "maxpool"));
		InitConfig.DB_MAX_CON_SIZE = Integer.parseInt(text(e, "maxsize"));
		InitConfig.DB_CON_EXPIRD_TIME = Integer.parseInt(text(e, "idletimeout"));
		InitConfig.DB_CON_TIMEOUT = Integer.parseInt(text(e, "timeout"));
	}

	private static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	/**
	 * Mode 1 is a channel's packager, 2 a listener's, 3 a listener's with fields 2 and 35
	 * F-padded.
	 */
	public static GenericValidatingPackager loadingPakages(String isoFile, int mode) throws Exception {
		// The property is set JVM-wide and only when it is absent, so a value given on the command
		// line wins.
		if (System.getProperty("sax.parser") == null)
			System.setProperty("sax.parser", "com.sun.org.apache.xerces.internal.parsers.SAXParser");
		String xml = new String(Files.readAllBytes(Paths.get(InitConfig.SER_ROOT_PATH + "config/iso/" + isoFile)), "UTF-8");
		// Only a tag whose first attribute is id="2" or id="35" is rewritten, and only inside that
		// tag: class "org.jpos.iso.IFB_LLNUM" becomes "org.jpos.iso.IFB_FLLNUM". id="20" fails the
		// closing quote and stays as it is.
		if (mode == PACKAGER_F_PADDED)
			xml = xml.replaceAll("(<isofield\\s+id=\"(2|35)\"[^>]*?)IFB_LLNUM", "$1IFB_FLLNUM");
		return new GenericValidatingPackager(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}
}
