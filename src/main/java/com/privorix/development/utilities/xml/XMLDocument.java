package com.privorix.development.utilities.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML file read with the JDK's DOM parser, with look-ups by name attribute and child tag.
 */
public class XMLDocument {

  private Document document;

  public void setDocument(File file) throws Exception{
    document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
  }

  /**
   * The first element whose name attribute equals the given name, or null.
   */
  public Node getTagByNameAttribute(String name){
    NodeList all = document.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++){
      if (name.equals(((Element)all.item(i)).getAttribute("name"))) return all.item(i);
    }
    return null;
  }

  /**
   * The trimmed text of the node's first child element named tag, or null when it has none.
   */
  public static String getTagValueFrom(Node node, String tag){
    NodeList tags = ((Element)node).getElementsByTagName(tag);
    return tags.getLength() == 0 ? null : tags.item(0).getTextContent().trim();
  }
}
