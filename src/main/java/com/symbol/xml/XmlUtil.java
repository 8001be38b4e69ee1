package com.symbol.xml;

import org.w3c.dom.Node;

/**
 * Every helper returns null when the document is null, is not valid, or the query throws, so
 * callers must check for null.
 */
public class XmlUtil {

	/**
	 * Query Name.
	 * 
	 * @return String[] name
	 */
	public static String[] listNames(XmlDocument src_doc) {
		String[] list_names = null;
		try {
			if(src_doc != null && src_doc.isValid())
				list_names = (new XmlQuery(src_doc)).listNames();
		} catch (Exception e) {
		}
		return list_names;
	}

	/**
	 * Query value with name path.
	 * 
	 * @param src_doc,
	 *            Document node.
	 * @return String value.
	 */
	public static String queryValue(XmlDocument src_doc,String full_name_pattern, String value_pattern) {
		String query_text = null;
		try {
			if(src_doc != null && src_doc.isValid())
				query_text = (new XmlQuery(src_doc)).queryValue(src_doc,full_name_pattern, value_pattern);
		} catch (Exception e) {
		}
		return query_text;
	}

	/**
	 * Query value with name path.
	 * 
	 * @param src_doc,
	 *            Document node.
	 * @return String value.
	 */
	public static String queryValueWithFallback(XmlDocument src_doc,String name_path, String value_pattern, String descargo_pattern, String descargo) {
		String query_text = null;
		try {
			if(src_doc != null && src_doc.isValid())
				query_text = (new XmlQuery(src_doc)).queryValueWithFallback(src_doc,name_path, value_pattern, descargo_pattern, descargo);
		} catch (Exception e) {
		}
		return query_text;
	}

	/**
	 * Query value with name path.
	 * 
	 * @param src_doc,
	 *            Document node.
	 * @return String value.
	 */
	public static String queryText(XmlDocument src_doc, String name_path){
		String query_text = null;
		try {
			if(src_doc != null && src_doc.isValid())
				query_text = (new XmlQuery(src_doc)).queryText(name_path);
		} catch (Exception e) {
		}
		return query_text;
	}

	/**
	 * Query String[] values.
	 * 
	 * @param src_doc,
	 *            Document node.
	 * @return String[] values.
	 */
	public static String[] queryValues(XmlDocument src_doc,String name_path){
		String[] query_values = null;
		try {
			if(src_doc != null && src_doc.isValid())
				query_values = (new XmlQuery(src_doc)).queryValues(name_path);
		} catch (Exception e) {
		}
		return query_values;
	}

	/**
	 * Query XMLDocument.
	 * 
	 * @param src_doc,
	 *            Document node.
	 * @return Document that matches.
	 */
	public static XmlDocument selectDocument(XmlDocument src_doc, String name_path, String value_pattern){
		XmlDocument query_root = null;
		try {
			if(src_doc != null && src_doc.isValid())
				query_root = (new XmlQuery(src_doc)).selectDocument(src_doc,name_path, value_pattern);
		} catch (Exception e) {
		}
		return query_root;
	}

	/**
	 * Query child XMLDocument.
	 * 
	 * @param src_doc,
	 *            Document node.
	 * @return root_child Document that matches.
	 */
	public static XmlDocument selectChild(XmlDocument src_doc, String child_name_pattern, String filter_arg_pairs){
		XmlDocument root_child = null;
		try {
			if(src_doc != null && src_doc.isValid())
				root_child = (new XmlQuery(src_doc)).selectChild(child_name_pattern,filter_arg_pairs);
		} catch (Exception e) {
		}
		return root_child;
	}

	public static XmlDocument listNamesDocument(XmlDocument src_doc,String[] names, String[] values) {
		XmlDocument list_of = null;
		try {
			if(src_doc != null && src_doc.isValid())
				list_of = (new XmlQuery(src_doc)).listNamesDocument(names,values);
		} catch (Exception e) {
		}
		return list_of;
	}

	/**
	 * Return the parser version.
	 * 
	 */
	public static String getVersion() {
		// Fixed text that processRequest writes to the log.
		return "5.1.2";
	}


	/**
	 * Finds ANY occurrence in the document/XML of an ANY <name>tags</name> Will
	 * quit on the first occurence found.
	 * 
	 * @param src_doc,
	 *            XmlDocument to search
	 * @param name
	 *            of the tag
	 * @returns value found
	 */
	public static String findValue(XmlDocument src_doc, String name) {
		// Searches only section nodes and their direct child elements, in document order. The name
		// match ignores case, and the first match wins. Returns null when nothing matches.
		String return_val = null;
		try {
			if (src_doc != null && src_doc.isValid()) {
				for (Node sec_node = src_doc.getFirstSection(null); sec_node != null; sec_node = src_doc.getNextSection(sec_node)) {
					for (Node sub_node = src_doc.getFirstSubNode(sec_node); sub_node != null; sub_node = src_doc.getNextSubNode(sub_node)) {
						if (src_doc.isElement(sub_node)) {
							String sub_name = src_doc.getName(sub_node);
							if (sub_name.equalsIgnoreCase(name)) {
								return src_doc.getValue(sub_node);
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return return_val;
	}

	/**
	 * Throws on a null argument. "&amp;" is replaced after "&lt;" and "&gt;", so "&amp;lt;"
	 * becomes "&lt;" rather than "<".
	 */
	public static String unescapeXml(String str) {
		str = str.replaceAll("&lt;", "<");
		str = str.replaceAll("&gt;", ">");
		str = str.replaceAll("&amp;", "&");
		str = str.replaceAll("&apos;", "\'");
		str = str.replaceAll("&quot;", "\"");	
		return str;
	}
}
