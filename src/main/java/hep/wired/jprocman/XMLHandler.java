/*
 * Turns a GoalSet into an indented XML document and back, using the DOM parser and an identity
 * Transformer. The writer puts each setting of the goal set, and of each goal with a nested
 * procDef, into a child element holding its text. The reader walks the same elements and rebuilds
 * the objects, tying the GoalSet to the ProcMan given at construction. Both sides use the same
 * element names through the helpers add, child, text and number, so a field added to one method
 * needs the same name in the other.
 */
package hep.wired.jprocman;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 *
 * Reads and writes a GoalSet as the XML of a goals/<name>.pmg file:
 * the goal set's settings and each goal's settings and ProcDef.
 * Processes are not saved.
 *
 * @see ProcMan
 *
 */

public class XMLHandler {

  /**
   * Becomes the owner of each GoalSet read back; writing does not use it.
   */
  private ProcMan procMan;

  public XMLHandler(ProcMan procMan) {
    this.procMan = procMan;
  }

  /**
   *
   * Reads a GoalSet, which belongs to this ProcMan, and closes the reader.
   *
   **/
  public GoalSet getSavedGoalSet(BufferedReader reader) throws Exception {
    try {
      // The root element is taken as the goal set whatever its tag; only its children are looked
      // up by name.
      Element top = DocumentBuilderFactory.newInstance().newDocumentBuilder()
	.parse(new InputSource(reader)).getDocumentElement();
      // Missing elements read as "" or 0 through text and number. Boolean.parseBoolean makes
      // anything but "true" (in any case) false, so a file with fewer elements still loads as long
      // as its numbers parse.
      GoalSet goalSet = new GoalSet(procMan, new Vector(), text(top, "name"), text(top, "desc"),
				    text(top, "infoURL"), text(top, "logURL"),
				    number(top, "debugLevel"),
				    Boolean.parseBoolean(text(top, "outputToConsole")));
      // Only direct children named goal become goals; whitespace text nodes and other elements are
      // skipped.
      for ( Node node = top.getFirstChild(); node != null; node = node.getNextSibling() ) {
	if ( !node.getNodeName().equals("goal") ) continue;
	Element goal = (Element) node;
	// A goal without a procDef element gives null here; text then returns "" for each of its
	// fields and number returns 0.
	Element procDef = child(goal, "procDef");
	// Each goal starts with an empty process list, since the file holds none.
	goalSet.addGoal(new Goal(goalSet, new Vector(),
				 new ProcDef(text(procDef, "command"), text(procDef, "stopCommand"),
					     text(procDef, "outputLevel"),
					     number(procDef, "logRetentionPeriod")),
				 text(goal, "name"), text(goal, "desc"), text(goal, "infoURL"),
				 Boolean.parseBoolean(text(goal, "isDown")),
				 text(goal, "outageReason"), text(goal, "outageEstEndTime"),
				 Boolean.parseBoolean(text(goal, "statusMonitored")),
				 number(goal, "minToKeepReady"), number(goal, "trackingPeriod"),
				 number(goal, "maxBusyIdleTime"), number(goal, "maxProcsAllowed"),
				 number(goal, "estStartTime"), number(goal, "replacementDelayTime"),
				 number(goal, "maxProcsRecentlyBusy")));
      }
      return goalSet;
    } finally {
      // The reader is closed even when parsing fails.
      reader.close();
    }
  }

  /**
   *
   * Writes goalSet, without its processes, and closes the writer.
   *
   **/
  public void setSavedGoalSet(BufferedWriter writer, GoalSet goalSet) throws Exception {
    try {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      // The root is appended to the document itself, so goalSet is the file's top element.
      Element top = add(document, document, "goalSet", null);
      add(document, top, "name", goalSet.getName());
      add(document, top, "desc", goalSet.getDesc());
      add(document, top, "infoURL", goalSet.getInfoURL());
      add(document, top, "logURL", goalSet.getLogURL());
      // Numbers and booleans are written as "" + value, the same form that number and
      // Boolean.parseBoolean read back.
      add(document, top, "debugLevel", "" + goalSet.getDebugLevel());
      add(document, top, "outputToConsole", "" + goalSet.getOutputToConsole());
      Vector goals = goalSet.getGoals();
      for ( int iGoal = 0; iGoal < goals.size(); iGoal++ ) {
	Goal goal = (Goal) goals.elementAt(iGoal);
	Element element = add(document, top, "goal", null);
	add(document, element, "name", goal.getName());
	add(document, element, "desc", goal.getDesc());
	add(document, element, "infoURL", goal.getInfoURL());
	add(document, element, "isDown", "" + goal.isDown());
	add(document, element, "outageReason", goal.getOutageReason());
	add(document, element, "outageEstEndTime", goal.getOutageEstEndTime());
	add(document, element, "statusMonitored", "" + goal.getStatusMonitored());
	add(document, element, "minToKeepReady", "" + goal.getMinToKeepReady());
	add(document, element, "trackingPeriod", "" + goal.getTrackingPeriod());
	add(document, element, "maxBusyIdleTime", "" + goal.getMaxBusyIdleTime());
	add(document, element, "maxProcsAllowed", "" + goal.getMaxProcsAllowed());
	add(document, element, "estStartTime", "" + goal.getEstStartTime());
	add(document, element, "replacementDelayTime", "" + goal.getReplacementDelayTime());
	add(document, element, "maxProcsRecentlyBusy", "" + goal.getMaxProcsRecentlyBusy());
	ProcDef procDef = goal.getProcDef();
	Element procDefElement = add(document, element, "procDef", null);
	add(document, procDefElement, "command", procDef.getCommand());
	add(document, procDefElement, "stopCommand", procDef.getStopCommand());
	add(document, procDefElement, "outputLevel", procDef.getOutputLevel());
	add(document, procDefElement, "logRetentionPeriod", "" + procDef.getLogRetentionPeriod());
      }
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      // A transformer-specific key that sets two spaces per nesting level where the transformer
      // honours it; INDENT alone leaves the amount to the transformer.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      transformer.transform(new DOMSource(document), new StreamResult(writer));
    } finally {
      // The writer is closed even when building or transforming fails.
      writer.close();
    }
  }

  /**
   * A null text leaves the element empty, as for the containers goalSet, goal and procDef. A null
   * field value is also written as an empty element, which text reads back as "".
   */
  private Element add(Document document, Node parent, String name, String text) {
    Element element = document.createElement(name);
    if ( text != null ) element.setTextContent(text);
    parent.appendChild(element);
    return element;
  }

  /**
   *
   * Returns the first child element of parent with the given name, or null.
   *
   **/
  private Element child(Element parent, String name) {
    // Only direct children are searched, so procDef's fields are never found from the goal
    // element, nor the goal's fields from procDef.
    for ( Node node = parent.getFirstChild(); node != null; node = node.getNextSibling() ) {
      if ( node.getNodeName().equals(name) ) return (Element) node;
    }
    return null;
  }

  /**
   *
   * Returns the text of a child element, "" when there is none.
   *
   **/
  private String text(Element parent, String name) {
    Element element = parent == null ? null : child(parent, name);
    // The value is trimmed, so whitespace around it in the file is ignored.
    return element == null ? "" : element.getTextContent().trim();
  }

  private int number(Element parent, String name) {
    String text = text(parent, name);
    // An empty or missing element gives 0. Any other non-integer text throws NumberFormatException
    // out of getSavedGoalSet, after the reader has been closed.
    return text.equals("") ? 0 : Integer.parseInt(text);
  }

}
