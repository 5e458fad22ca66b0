package ist.ac.simulador.application;

import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * A node of the module tree, read from an element of the module catalogue (modules.xml). A module
 * has the attributes "name" (its label in the tree), "classname" (an SModule with a (String,
 * String) constructor) and "config" (the configuration it is built with).
 */
public class NodeElement extends DefaultMutableTreeNode {

  /**
   * Copied once from the XML element; later changes to the element are not seen.
   */
  private final Map<String, String> attributes = new HashMap<String, String>();

  public NodeElement(Element e) {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      attributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
    }
  }

  /**
   * null when the element has no such attribute.
   */
  public String getAttribute(String name) {
    return attributes.get(name);
  }

  /**
   * The tree shows the "name" attribute; AppSimulador also names new modules after it.
   */
  public String toString() {
    return getAttribute("name");
  }
}
