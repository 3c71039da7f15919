/*
 * Consumes monitoring events that arrive as JMS byte messages on a queue, turns each XML event
 * into flat fields, and records it in two database tables. onMessage reads the message body as
 * text and passes it to processEventMsg. processEventMsg pulls attributes through the XML helper
 * methods, builds a brace-delimited key/value string, parses the UTC creation time, and calls
 * storeIntoDB. storeIntoDB loads the database type and schema once into static fields shared by
 * every instance, inserts one WMB_MSGS row per event, and then, by event type, calls one of three
 * methods that create or merge a single WMB_BUSTRANS row per global transaction id. Failures that
 * reach processEventMsg or storeIntoDB come back out of onMessage as a RuntimeException.
 */
package adv.mon.mdb;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.TimeZone;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The activation config sets only the destination type, a queue, so each message is handed to one
 * listener instance rather than broadcast to every instance.
 */
@MessageDriven(
		activationConfig = { @ActivationConfigProperty(
				propertyName = "destinationType", propertyValue = "javax.jms.Queue") })
public class MonEventLoaderMDB implements MessageListener {
	// The container injects this from the JNDI name jdbc/ADVMON. Each database method borrows its
	// own connection from it and closes that connection before returning.
	@Resource(lookup = "jdbc/ADVMON")
	private DataSource ds;

	// general parameters
	private static final String GENERAL_PARAMETERS_FILE_DEFAULT = "/opt/ibm/iib/GeneraleParameters.properties";
	// These defaults apply when the parameter file cannot be read, or when the file lacks the
	// DBType or DBSchema key.
	private static final String DB_TYPE_DEFAULT = "DB2";
	private static final String DB_SCHEMA_DEFAULT = "DB2INST1";
	// Stays null until the first storeIntoDB call. Because the field is static, the loaded value
	// is shared by all bean instances in this class loader, and the file is not read again while
	// both fields are set. Any value other than exactly "Oracle" sends the database methods down
	// their DB2 branch.
	private static String dbType = null;
	// Holds the schema with a trailing dot, such as "MON.", so it can be put directly in front of
	// table names. "MON.WMB_MSGS" is one example.
	private static String dbSchema = null;

	/* (non-Javadoc)
	 * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
	 */
	public void onMessage(Message message) {
		// A null message or a non-bytes message is only logged. No exception is thrown, so this
		// case is not reported to the container as a failure.
		if ((message == null) || (!(message instanceof BytesMessage))) {
			System.out.println("A message was received but could not be read");
		} else {
			try {
				BytesMessage bytesMsg = (BytesMessage) message;
				// getBodyLength returns a long, which is cast to int. Sizing the buffer to the
				// full body lets a single readBytes call copy the whole message.
				byte[] data = new byte[(int) bytesMsg.getBodyLength()];
				bytesMsg.readBytes(data);
				// The JMS message id becomes the WMB_MSGKEY column. new String(data) decodes the
				// bytes with the platform default charset.
				processEventMsg(message.getJMSMessageID(), new String(data));
			}
			catch (JMSException je) {
				System.out.println("JMSException: " + je.getMessage());
				// Throwing out of onMessage is how a failed message is reported to the container.
				// The JMSException is kept as the cause.
				throw new RuntimeException(je);
			}
			catch (Exception e) {
				// This also catches the RuntimeException that processEventMsg throws, so that
				// exception arrives here wrapped a second time.
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Parse the monitoring event and store it into the DB.
	 */
	private void processEventMsg(String msgId, String data) throws Exception {
		// Steps run in a fixed order: parse the XML, read the event identity, the source topology,
		// the business key fields, the creation time and the global transaction id, then store. A
		// failure at any step stops the method before anything is written to the database.
		try {
			// parse data into XML doc
	        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	        // Turning off external general and parameter entities stops the parser from resolving
	        // external entities declared in the message body.
	        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	        // The parser reads from a StringReader, so the characters come from the
	        // already-decoded Java string and not from bytes in the encoding the XML declaration
	        // names. The factory is not namespace-aware by default, so the "wmb:" prefixes below
	        // are matched as literal parts of the tag names.
	        Document doc = dBuilder.parse(new InputSource(new StringReader(data)));
	        // normalize merges adjacent text nodes and drops empty ones. As a result,
	        // getStringsFromComplexContent usually sees one text node per element value.
	        doc.getDocumentElement().normalize();
	        
	        // read event identity section
	        String paramsStr = getStringFromXMLDoc(doc,"wmb:eventIdentity","wmb:eventName");
	        // The eventName attribute is split on '#'. "ORDER#S#Received" gives transaction
	        // "ORDER", type "S" and name "Received". "Received" alone gives only event_name. A
	        // missing attribute yields "", which splits to [""] and leaves all three empty.
	        String[] params = paramsStr.split("#");
	        String transac_name = "";
	        String event_type = "";
	        String event_name = "";
	        // The array from split never holds null elements, so these null checks always pass.
	        // With a single part, that part is the event name, not the transaction name.
	        if ((params.length == 1) && (params[0]!=null)) {
	        	event_name = params[0];
	        } else if (params.length > 1) {
		        // With two or more parts, the first two are the transaction name and the event
		        // type. For "ORDER#S", event_name stays "". split also drops trailing empty parts,
		        // so "ORDER#S#" has length 2.
		        if (params[0] != null) {
		        	transac_name = params[0];
		        }
		        if (params[1] != null) {
		        	event_type = params[1];
		        }
	        }
	        // This check runs apart from the branches above, so any third part becomes the event
	        // name. Parts after the third are ignored.
	        if ((params.length > 2) && (params[2]!=null)) {
	        	event_name = params[2];
	        }
	        
	        // read event source section
	        String broker_name = getStringFromXMLDoc(doc,"wmb:broker","wmb:name");
	        String exgrp_name = getStringFromXMLDoc(doc,"wmb:executionGroup","wmb:name");
	        String msgflow_name = getStringFromXMLDoc(doc,"wmb:messageFlow","wmb:name");
	        // Only a uniqueFlowName with exactly four dot-separated parts keeps a value, and that
	        // value is its third part. "a.b.c.d" gives "c", while "a.b.c" or "a.b.c.d.e" gives "".
	        String appl_name = getStringFromXMLDoc(doc,"wmb:messageFlow","wmb:uniqueFlowName");
	        String[] parts = appl_name.split("\\.");
	        if (parts.length == 4) {
	        	appl_name = parts[2];
	        } else {
	        	appl_name = "";
	        }
	        // The node label, type and terminal all come from the first wmb:node element in the
	        // document.
	        String node_name = getStringFromXMLDoc(doc,"wmb:node","wmb:nodeLabel");
	        String node_type = getStringFromXMLDoc(doc,"wmb:node","wmb:nodeType");
	        String terminal_name = getStringFromXMLDoc(doc,"wmb:node","wmb:terminal");
	        
	        // read business key fields
	        String[] keyFields = getStringsFromXMLDoc(doc,"wmb:simpleContent","wmb:name","wmb:value");
	        // Simple-content fields arrive as a flat array of alternating name and value entries.
	        // Each pair becomes "{name:value}". Braces and colons inside names and values are
	        // replaced with entity-like text first, so the stored delimiters stay unambiguous. For
	        // example, name "id" and value "a:b" give "{id:a&#58;b}".
	        StringBuffer keyFieldsStrBuf = new StringBuffer();
	        int i = 0;
	        // The loop steps by two and reads keyFields[i+1]. It depends on the helper always
	        // returning an even-length array, which it does because it adds both entries of a pair
	        // together.
	        while (i < keyFields.length) {
	        	keyFields[i] = keyFields[i].replace("{","&lbrace;");
	        	keyFields[i] = keyFields[i].replace("}","&rbrace;");
	        	keyFields[i] = keyFields[i].replace(":","&#58;");
	        	keyFields[i+1] = keyFields[i+1].replace("{","&lbrace;");
	        	keyFields[i+1] = keyFields[i+1].replace("}","&rbrace;");
	        	keyFields[i+1] = keyFields[i+1].replace(":","&#58;");
	        	keyFieldsStrBuf = keyFieldsStrBuf.append("{" + keyFields[i] + ":" + keyFields[i + 1] + "}");
	        	i = i + 2;
	        }
	        // Complex-content elements are added after all the simple-content pairs, in document
	        // order. Each element is flattened into path/value pairs and escaped the same way. A
	        // leaf at order/id with text 5 becomes "{order/id:5}".
	        Node[] nodes = getNodesFromXMLDoc(doc,"wmb:complexContent");
	        for (i=0; i<nodes.length; i++) {
	        	keyFields = getStringsFromComplexContent(nodes[i]);
	        	int j = 0;
	        	while (j < keyFields.length) {
	        		keyFields[j] = keyFields[j].replace("{","&lbrace;");
	        		keyFields[j] = keyFields[j].replace("}","&rbrace;");
	        		keyFields[j] = keyFields[j].replace(":","&#58;");
	        		keyFields[j+1] = keyFields[j+1].replace("{","&lbrace;");
	        		keyFields[j+1] = keyFields[j+1].replace("}","&rbrace;");
	        		keyFields[j+1] = keyFields[j+1].replace(":","&#58;");
	        		keyFieldsStrBuf = keyFieldsStrBuf.append("{" + keyFields[j] + ":" + keyFields[j + 1] + "}");
	        		j = j + 2;
	        	}
	        }
	        
	        // read timestamp of the event
	        String ts = getStringFromXMLDoc(doc,"wmb:eventSequence","wmb:creationTime");
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
	        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	        Date parsedTs = dateFormat.parse(ts.substring(0,23));
	        // The Timestamp carries the parsed epoch milliseconds. In the call below, broker and
	        // execution group are joined as "broker/group". This topology string is stored in
	        // IN_IS and later appended to the flow lists.
	        Timestamp event_timestamp = new Timestamp(parsedTs.getTime());
	
	        // read the global transaction id
	        String global_transaction_id = getStringFromXMLDoc(doc,"wmb:eventCorrelation","wmb:globalTransactionId");
	        
	        // store the event into the DB
	        storeIntoDB(msgId,transac_name,event_type,event_name,broker_name+"/"+exgrp_name,msgflow_name,appl_name,node_name,node_type,terminal_name,keyFieldsStrBuf.toString(),event_timestamp,global_transaction_id);
		} catch (IOException ioe) {
			// Each checked parsing failure is logged with its stack trace and rethrown wrapped.
			// The specific handlers must come before the final Throwable catch, or the compiler
			// rejects them as unreachable.
			System.out.println("A message was received but could not be processed due to the following exception");
			System.out.println("IOException: " + ioe.getMessage());
			ioe.printStackTrace();
			throw new RuntimeException(ioe);
		} catch (ParserConfigurationException pce) {
			System.out.println("A message was received but could not be processed due to the following exception");
			System.out.println("ParserConfigurationException: " + pce.getMessage());
			pce.printStackTrace();
			throw new RuntimeException(pce);
		} catch (SAXException se) {
			System.out.println("A message was received but could not be processed due to the following exception");
			System.out.println("SAXException: " + se.getMessage());
			se.printStackTrace();
			throw new RuntimeException(se);
		} catch (IllegalArgumentException iae) {
			System.out.println("A message was received but could not be processed due to the following exception");
			System.out.println("IllegalArgumentException: " + iae.getMessage());
			iae.printStackTrace();
			throw new RuntimeException(iae);
		} catch (ParseException pe) {
			System.out.println("A message was received but could not be processed due to the following exception");
			System.out.println("ParseException: " + pe.getMessage());
			pe.printStackTrace();
			throw new RuntimeException(pe);
		}
        catch (Throwable te) {
			// This catch takes everything else, including the Throwable that storeIntoDB rethrows
			// after logging it. That is why nothing is logged again here.
			throw new RuntimeException(te);
		}
	}
	
	/**
	 * Return the value of the attribute attName of the first tagName node in the XML doc.
	 */
	private String getStringFromXMLDoc(Document doc,String tagName,String attName) {
		// Starts as "" and stays "" when no element matches, because item(0) is then null. It also
		// stays "" when the attribute is absent, because getNamedItem returns null. The resulting
		// NullPointerException in either case is swallowed, so callers never get null.
		String result = "";
		
		try {
		    NodeList nList = doc.getElementsByTagName(tagName);
		    // Only the first element in document order is read. Later elements with the same tag
		    // are ignored.
		    Node node = nList.item(0);
		    NamedNodeMap map = node.getAttributes();
		    Node attr = map.getNamedItem(attName);
		    result = attr.getNodeValue();
		} catch (Exception e) {
			
		}
	    
	    return result;
	}

	/**
	 * Return the values of the attributes attName1 and attName2 of every tagName node in the XML doc.
	 */
	private String[] getStringsFromXMLDoc(Document doc,String tagName,String attName1,String attName2) {
		// Returns alternating first and second attribute values, one pair per matching element. A
		// missing second attribute becomes "". If the first attribute is missing, the
		// NullPointerException ends the loop, and only the pairs completed so far are returned.
		// The length is therefore always even.
		List<String> result = new ArrayList<String>();
		
		try {
		    NodeList nList = doc.getElementsByTagName(tagName);
		    for (int i=0; i<nList.getLength(); i++) {
			    Node node = nList.item(i);
			    NamedNodeMap map = node.getAttributes();
			    Node attr1 = map.getNamedItem(attName1);
			    Node attr2 = map.getNamedItem(attName2);
			    result.add(attr1.getNodeValue());
			    // The second value is added in the same iteration as the first, right after it.
			    // This keeps the pair structure that the caller's step-by-two loop relies on.
			    result.add(attr2 == null ? "" : attr2.getNodeValue());
		    }
		} catch (Exception e) {
			
		}
	    
		return result.toArray(new String[0]);
	}

	/**
	 * Return the nodes with name tagName from the document doc.
	 */
	private Node[] getNodesFromXMLDoc(Document doc, String tagName) {
		// Copies the live NodeList into an array in document order. No match gives an empty array,
		// so the caller's loop simply does nothing.
		List<Node> result = new ArrayList<Node>();
		
		try {
		    NodeList nList = doc.getElementsByTagName(tagName);
		    for (int i=0; i<nList.getLength(); i++) {
			    Node node = nList.item(i);
			    result.add(node);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		return result.toArray(new Node[0]);
	}
	
	/**
	 * Walk through the nodes of a complex content structure
	 * and collect path/value pairs of its leaf nodes.
	 */
	private String[] getStringsFromComplexContent(Node node) {
		// Walks the subtree depth-first without recursion. lastMove records whether the walk came
		// down ("d"), right ("r") or up ("u"), and path holds the names from the node's first
		// child down to the current node. Trace for <order><id>5</id><note/></order>: the walk
		// goes down to the text "5" and emits "order/id" with "5", climbs, moves right to note,
		// and emits "order/note" with "", then climbs back to the start node and stops. Attributes
		// are not children, so they are never emitted.
		List<String> result = new ArrayList<String>();
		
		try {
			List<String> path = new ArrayList<String>();
			// A node with no children gives no pairs. The walk starts at the first child, so the
			// complex-content element's own name never appears in a path.
			Node curNode = node.getFirstChild();
			if (curNode != null) {
				// "d" (down), "u" (up) or "r"(right)
				String lastMove = "d";
				path.add(curNode.getNodeName());
				// The walk ends when it climbs back up to the starting node. Because arriving
				// there always sets lastMove to "u", the start node is never treated as a sibling
				// to move past.
				while ((curNode != null) && (!((curNode == node) && "u".equals(lastMove)))) {
					// After climbing up, the children of this node are done. Going down again
					// would revisit them, so the walk only moves to the next sibling or climbs
					// further.
					if ("u".equals(lastMove)) {
						Node newNode = curNode.getNextSibling();
						if (newNode != null) {
							curNode = newNode;
							lastMove = "r";
							// A sideways move replaces the last path entry, which is the node
							// being left, with the name of the sibling.
							path.remove(path.size()-1);							
							path.add(curNode.getNodeName());
						} else {
							newNode = curNode.getParentNode();
							if (newNode != null) {
								curNode = newNode;
								lastMove = "u";
								// Climbing drops the finished child's name, so the path ends at
								// the parent again.
								path.remove(path.size()-1);
							}
						}
					} else {
						// On arrival by "d" or "r", the node's children have not been visited yet,
						// so the walk descends first.
						Node newNode = curNode.getFirstChild();
						if (newNode != null) {
							curNode = newNode;
							lastMove = "d";
							path.add(curNode.getNodeName());
						} else {
							String nodeName = curNode.getNodeName();
							// A text leaf's path already ends in "#text". The join loop stops one
							// entry short, so the emitted path is just the chain of parent
							// elements. Whitespace between elements is also a text node and is
							// emitted the same way, with its own parent path.
							if ("#text".equals(nodeName)) {
								// text value with the path of its parent elements
								String nodeValue = curNode.getNodeValue();
								if (nodeValue == null) {
									nodeValue = "";
								}
								StringBuffer nodePath = new StringBuffer();
								// Each name is followed by "/", and the trailing slash is deleted
								// afterwards. [order, id, #text] gives "order/id". An empty path
								// gives "".
								for(int i=0; i<path.size()-1; i++) {
									nodePath.append(path.get(i) + "/");
								}
								if (nodePath.length() > 0) {
									nodePath.delete(nodePath.length()-1, nodePath.length());
								}
								result.add(nodePath.toString());
								result.add(nodeValue);
							} else {
								// For an empty element, the path already ends with its own name.
								// Adding it once more makes the size-minus-one join include that
								// name exactly once. The temporary entry is removed again after
								// the pair is emitted.
								path.add(nodeName);
								// empty element: path with an empty value
								String nodeValue = "";
								StringBuffer nodePath = new StringBuffer();
								for(int i=0; i<path.size()-1; i++) {
									nodePath.append(path.get(i) + "/");
								}
								if (nodePath.length() > 0) {
									nodePath.delete(nodePath.length()-1, nodePath.length());
								}
								result.add(nodePath.toString());								
								result.add(nodeValue);
								path.remove(path.size()-1);
							}
							// After a leaf, the walk moves right to a sibling or climbs up, just
							// like the "u" case above.
							newNode = curNode.getNextSibling();
							if (newNode != null) {
								curNode = newNode;
								lastMove = "r";
								path.remove(path.size()-1);
								path.add(curNode.getNodeName());
							} else {
								newNode = curNode.getParentNode();
								if (newNode != null) {
									curNode = newNode;
									lastMove = "u";
									path.remove(path.size()-1);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
	        
		}
		
		// Any exception partway through is swallowed, and only the pairs emitted before it are
		// returned. The list is always built two entries at a time, so its length stays even.
		return result.toArray(new String[0]);
	}


	/**
	 * Insert the MQ msg into the DB2 table.
	 */
	private void storeIntoDB(String msgId,String transac_name,String event_type,String event_name,String topo,String msgflow_name,String appl_name,String node_name,String node_type,String terminal_name,String keyFields,Timestamp event_timestamp,String global_transaction_id) throws Throwable {
		// Configuration loads lazily, only on the first call or while either field is null. The
		// file path comes from the JNDI name GeneralParametersFile. A NamingException keeps the
		// default path. A missing DBType or DBSchema key falls back to its own default. If the
		// file cannot be opened or read at all, the outer catch sets both defaults. A configured
		// DBSchema of "MON" becomes "MON.".
		if ((dbType == null) || (dbSchema == null)) {
			try {
				String generalParametersFile = GENERAL_PARAMETERS_FILE_DEFAULT;
				try {
					Context envEntryContext = new InitialContext();
					// If the looked-up value is not a String, the cast fails. The outer catch then
					// applies both defaults, the same as for an unreadable file.
					generalParametersFile = (String) envEntryContext.lookup("GeneralParametersFile");
				} catch (NamingException ne) {
					// keep default file name
				}
				PropertyResourceBundle generalParameters;
				// try-with-resources closes the stream once the bundle has read it. The bundle
				// keeps the properties in memory, so the file is not needed afterwards.
				try (FileInputStream fis = new FileInputStream(generalParametersFile)) {
					generalParameters = new PropertyResourceBundle(fis);
				}
				try {
					// PropertyResourceBundle.getString throws MissingResourceException for an
					// absent key, and the catch below turns that into the default.
					dbType = generalParameters.getString("DBType");
				} catch (Exception e) {
					System.out.println("DBType parameter not found. Using default setting.");
					dbType = DB_TYPE_DEFAULT;
				}
				try {
					dbSchema = generalParameters.getString("DBSchema") + ".";
				} catch (Exception e) {
					System.out.println("DBSchema parameter not found. Using default setting.");
					dbSchema = DB_SCHEMA_DEFAULT + ".";
				}
			} catch (Exception e) {
				System.out.println("GeneralParametersFile not found. Using default settings.");
				dbType = DB_TYPE_DEFAULT;
				dbSchema = DB_SCHEMA_DEFAULT + ".";
			}
		}
		
		// The event row is written first, keyed by the JMS message id. The transaction-table
		// update runs only if this insert succeeds. A failed insert is rethrown before any
		// WMB_BUSTRANS change.
		Connection connection = null;
		try {
			connection = ds.getConnection();
			// The schema prefix is joined into the SQL text, while every event value is bound as a
			// parameter. Note that parameter 3 is EVENT_NAME and parameter 4 is EVENT_TYPE, which
			// differs from the argument order.
			PreparedStatement ps = connection.prepareStatement("INSERT INTO " + dbSchema +"WMB_MSGS(WMB_MSGKEY,TRANSAC_NAME,EVENT_NAME,EVENT_TYPE,IN_IS,MSGFLOW_NAME,APPL_NAME,NODE_NAME,NODE_TYPE,TERMINAL_NAME,APPL_DATA,EVENT_TIMESTAMP,GLOBAL_TRANSACTION_ID) "
					+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)");
			ps.setString(1,msgId);
			ps.setString(2,transac_name);
			ps.setString(3,event_name);
			ps.setString(4,event_type);
			ps.setString(5,topo);
			ps.setString(6,msgflow_name);
			ps.setString(7,appl_name);
			ps.setString(8,node_name);
			ps.setString(9,node_type);
			ps.setString(10,terminal_name);
			ps.setString(11,keyFields);
			ps.setTimestamp(12,event_timestamp);
			ps.setString(13,global_transaction_id);
			ps.executeUpdate();
			ps.close();
			// The connection is closed before the transaction-table update, which gets a separate
			// connection of its own from the data source.
			connection.close();
			
			// "S" goes to the start merge, and "E" or "F" to the end merge. Every other type goes
			// to the general merge, including "", the value used when the event name had no '#'.
			if ("S".equals(event_type)) {
				updateTransacTableForStartEvent(transac_name,event_type,event_name,topo,msgflow_name,appl_name,node_name,node_type,terminal_name,keyFields,event_timestamp,global_transaction_id);
			} else if ("E".equals(event_type) || "F".equals(event_type)) {
				updateTransacTableForEndEvent(transac_name,event_type,event_name,topo,msgflow_name,appl_name,node_name,node_type,terminal_name,keyFields,event_timestamp,global_transaction_id);				
			} else {
				updateTransacTableForOtherEvent(transac_name,event_type,event_name,topo,msgflow_name,appl_name,node_name,node_type,terminal_name,keyFields,event_timestamp,global_transaction_id);
			}
		}
		catch(Throwable sqle) {
			// Logs and rethrows the original Throwable unchanged, so processEventMsg can wrap it
			// and the message fails as a whole.
			System.out.println(sqle.toString());
			System.out.println("A message was received but could not be stored into DB2 due to the following exception");
			System.out.println("SQLException: " + sqle.getMessage());
			sqle.printStackTrace();
			throw sqle;
		}
		finally {
			// Closing errors in finally are only logged, so they neither replace nor hide the
			// outcome of the try block.
			if( connection != null ) {
				try {
					connection.close();
				} catch(Throwable sqle) {
					System.out.println("A message was received but could not be stored into DB2 due to the following exception");
					System.out.println("SQLException: " + sqle.getMessage());
					sqle.printStackTrace();
				}
			}
		}

    }

	/**
	 * Update the WMB_BUSTRANS table for the given msg that is a S (START) event.
	 */
	private void updateTransacTableForStartEvent(String transac_name, String event_type,String event_name,String topo,String msgflow_name,String appl_name,String node_name,String node_type,String terminal_name,String keyFlds,Timestamp event_timestamp,String global_transaction_id) throws Throwable {
		// Finds the WMB_BUSTRANS row for the global transaction id with SELECT FOR UPDATE. If none
		// exists, it inserts one. If the insert fails on a duplicate key, it reselects the row and
		// merges into it instead. The merge fills an empty transaction name, keeps the earliest
		// start time, appends the topology to IN_IS_S, advances the last update time, and
		// refreshes the business data. The Oracle and DB2 branches run the same steps and differ
		// only in the duplicate-key error codes they check.
		Connection connection = null;
		
		try {
			connection = ds.getConnection();
			// Oracle table
			if ("Oracle".equals(dbType)) {
				// A scroll-sensitive result set is needed for rs.first(), and CONCUR_UPDATABLE is
				// needed for the updateX calls and updateRow. getString(5) below reads STATUS by
				// its position in this column list, so reordering the columns would change what it
				// reads.
				PreparedStatement psSelect = connection.prepareStatement("SELECT GLOBAL_TRANSACTION_ID,TRANSAC_NAME,START_TIMESTAMP,END_TIMESTAMP,STATUS,IN_IS_S,IN_IS_E,IN_IS_P,LAST_UPDT_TIMESTAMP,LAST_DATA_UPDT_TSP,APPL_DATA FROM " + dbSchema + "WMB_BUSTRANS WHERE GLOBAL_TRANSACTION_ID=? FOR UPDATE",ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
				psSelect.setString(1,global_transaction_id);
				psSelect.execute();
				ResultSet rs = psSelect.getResultSet();
				// first() returns false on an empty result, which means no row exists yet for this
				// global transaction id.
				if (!rs.first()) {
					boolean dataAvailable = false;
					// Empty key data uses the six-column insert. APPL_DATA and LAST_DATA_UPDT_TSP
					// then stay null, so a later event that carries data counts as newer than any
					// stored data.
					if ((keyFlds != null) && (keyFlds.length() > 0)) {
						dataAvailable = true;
					}
					String psStr = null;
					if (dataAvailable) {
						psStr = "INSERT INTO " + dbSchema + "WMB_BUSTRANS(GLOBAL_TRANSACTION_ID,TRANSAC_NAME,START_TIMESTAMP,LAST_UPDT_TIMESTAMP,IN_IS_S,STATUS,LAST_DATA_UPDT_TSP,APPL_DATA) "
								+ "VALUES(?,?,?,?,?,?,?,?)";
					} else {
						psStr = "INSERT INTO " + dbSchema + "WMB_BUSTRANS(GLOBAL_TRANSACTION_ID,TRANSAC_NAME,START_TIMESTAMP,LAST_UPDT_TIMESTAMP,IN_IS_S,STATUS) "
								+ "VALUES(?,?,?,?,?,?)";						
					}
					PreparedStatement psInsert = connection.prepareStatement(psStr);
					psInsert.setString(1,global_transaction_id);
					psInsert.setString(2,transac_name);
					psInsert.setTimestamp(3,event_timestamp);
					psInsert.setTimestamp(4,event_timestamp);
					// A new row's start-flow list holds a single entry, such as "{B1/EG1}". Later
					// start events append further entries to it.
					psInsert.setString(5,"{" + topo + "}");
					psInsert.setString(6,event_type);
					if (dataAvailable) {
						psInsert.setTimestamp(7,event_timestamp);
						psInsert.setString(8,keyFlds);
					}
					try {
						psInsert.executeUpdate();
					} catch (SQLException se) {
						// Error code 1 with SQLSTATE 23000 is how Oracle reports a unique-key
						// violation, so another consumer has inserted the row since the select.
						// Any other SQLException is rethrown unchanged.
						if ("Oracle".equals(dbType) && (se.getErrorCode() == 1) && "23000".equals(se.getSQLState())) {
							// the record has been inserted by another thread since the select statemen
							psSelect.execute();
							rs = psSelect.getResultSet();
				            rs.first();
				            // update transac name if required
							String transacName = rs.getString("TRANSAC_NAME");
							if ((transacName == null) || transacName.length() == 0) {
								rs.updateString("TRANSAC_NAME",transac_name);
							}
							// update the start timestamp if required
							Timestamp startTimestamp = rs.getTimestamp("START_TIMESTAMP");
							// The earliest start wins. A stored start T2 is replaced by an event
							// at T1 when T1 is before T2, and an event at T3 after T2 leaves it
							// alone.
							if ((startTimestamp == null) || (event_timestamp.before(startTimestamp))) {
								rs.updateTimestamp("START_TIMESTAMP",event_timestamp);
						     }
							// update in flow list
							String inIsS = rs.getString("IN_IS_S");
							if (inIsS == null) {
								inIsS = "";
							}
							// Every start event appends its topology, even one already listed.
							// "{B1/EG1}" followed by an event from B1/EG2 gives
							// "{B1/EG1}{B1/EG2}".
							rs.updateString("IN_IS_S",inIsS + "{" + topo + "}");
							// update the last update timestamp if required
							Timestamp lastUpdateTimestamp = rs.getTimestamp("LAST_UPDT_TIMESTAMP");
							// Every insert in this class sets LAST_UPDT_TIMESTAMP, so it is
							// normally present. Only an event strictly newer than the stored value
							// moves it forward and may change the status.
							if (event_timestamp.after(lastUpdateTimestamp)) {
								rs.updateTimestamp("LAST_UPDT_TIMESTAMP",event_timestamp);
								// update the status if required
								String status = rs.getString(5);
						    	if (!("E".equals(status) || "F".equals(status))) {
									rs.updateString("STATUS", event_type);
								}
							}
							// update the last data update timestamp and the business data if required				
							Timestamp lastDataUpdateTsp = rs.getTimestamp("LAST_DATA_UPDT_TSP");					
							// A null data timestamp is treated as the epoch, so any event counts
							// as newer than the stored data.
							if (lastDataUpdateTsp == null) {
								lastDataUpdateTsp = new Timestamp(0);
							}
							// Newer events with key data replace APPL_DATA. Older events only fill
							// APPL_DATA when it is still empty. Either way, LAST_DATA_UPDT_TSP
							// records the event time of the data that was written.
							if (event_timestamp.after(lastDataUpdateTsp)) {
								// update the business data if not empty
								if ((keyFlds!= null) && (keyFlds.length() > 0)) {
									rs.updateString("APPL_DATA",keyFlds);
									rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
								}
							} else {
								// update the business data if empty
								String applData = rs.getString("APPL_DATA");
								if ((keyFlds!= null) && (keyFlds.length() > 0) && ((applData == null) || (applData.length() == 0))) {
									rs.updateString("APPL_DATA",keyFlds);
									rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
								}
							}
							// updateRow writes all the pending column changes in one statement.
							// Without it, the updateX calls above would be discarded.
							rs.updateRow();
						} else {
							throw se;
						}
					}
					// Both statements are closed only after the insert or the merge has completed.
					// The reselect reuses psSelect, so it must still be open at that point.
					psSelect.close();
					psInsert.close();
				} else {
		            // update transac name if required
					String transacName = rs.getString("TRANSAC_NAME");
					if ((transacName == null) || transacName.length() == 0) {
						rs.updateString("TRANSAC_NAME",transac_name);
					}
					// update the start timestamp if required
					Timestamp startTimestamp = rs.getTimestamp("START_TIMESTAMP");
					if ((startTimestamp == null) || (event_timestamp.before(startTimestamp))) {
						rs.updateTimestamp("START_TIMESTAMP",event_timestamp);
				     }
					// update in flow list
					String inIsS = rs.getString("IN_IS_S");
					if (inIsS == null) {
						inIsS = "";
					}
					// Each start event adds one "{broker/group}" entry, so the list records every
					// execution group that reported a start for this transaction.
					rs.updateString("IN_IS_S",inIsS + "{" + topo + "}");
					// update the last update timestamp if required
					Timestamp lastUpdateTimestamp = rs.getTimestamp("LAST_UPDT_TIMESTAMP");
					if (event_timestamp.after(lastUpdateTimestamp)) {
						rs.updateTimestamp("LAST_UPDT_TIMESTAMP",event_timestamp);
						// update the status if required
						String status = rs.getString(5);
				    	if (!("E".equals(status) || "F".equals(status))) {
							rs.updateString("STATUS", event_type);
						}
					}
					// update the last data update timestamp and the business data if required				
					Timestamp lastDataUpdateTsp = rs.getTimestamp("LAST_DATA_UPDT_TSP");					
					if (lastDataUpdateTsp == null) {
						lastDataUpdateTsp = new Timestamp(0);
					}
					if (event_timestamp.after(lastDataUpdateTsp)) {
						// update the business data if not empty
						if ((keyFlds!= null) && (keyFlds.length() > 0)) {
							rs.updateString("APPL_DATA",keyFlds);
							rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
						}
					} else {
						// update the business data if empty
						String applData = rs.getString("APPL_DATA");
						if ((keyFlds!= null) && (keyFlds.length() > 0) && ((applData == null) || (applData.length() == 0))) {
							rs.updateString("APPL_DATA",keyFlds);
							rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
						}
					}
					// All the merged changes are written to the locked row here.
					rs.updateRow();
					psSelect.close();
				}
			} else {
				// DB2 table (default)
				PreparedStatement psSelect = connection.prepareStatement("SELECT GLOBAL_TRANSACTION_ID,TRANSAC_NAME,START_TIMESTAMP,END_TIMESTAMP,STATUS,IN_IS_S,IN_IS_E,IN_IS_P,LAST_UPDT_TIMESTAMP,LAST_DATA_UPDT_TSP,APPL_DATA FROM " + dbSchema + "WMB_BUSTRANS WHERE GLOBAL_TRANSACTION_ID=? FOR UPDATE",ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
				psSelect.setString(1,global_transaction_id);
				psSelect.execute();
				ResultSet rs = psSelect.getResultSet();
				if (!rs.first()) {
					boolean dataAvailable = false;
					if ((keyFlds != null) && (keyFlds.length() > 0)) {
						dataAvailable = true;
					}
					String psStr = null;
					if (dataAvailable) {
						psStr = "INSERT INTO " + dbSchema + "WMB_BUSTRANS(GLOBAL_TRANSACTION_ID,TRANSAC_NAME,START_TIMESTAMP,LAST_UPDT_TIMESTAMP,IN_IS_S,STATUS,LAST_DATA_UPDT_TSP,APPL_DATA) "
								+ "VALUES(?,?,?,?,?,?,?,?)";
					} else {
						psStr = "INSERT INTO " + dbSchema + "WMB_BUSTRANS(GLOBAL_TRANSACTION_ID,TRANSAC_NAME,START_TIMESTAMP,LAST_UPDT_TIMESTAMP,IN_IS_S,STATUS) "
								+ "VALUES(?,?,?,?,?,?)";						
					}
					PreparedStatement psInsert = connection.prepareStatement(psStr);
					psInsert.setString(1,global_transaction_id);
					psInsert.setString(2,transac_name);
					psInsert.setTimestamp(3,event_timestamp);
					psInsert.setTimestamp(4,event_timestamp);
					psInsert.setString(5,"{" + topo + "}");
					psInsert.setString(6,event_type);
					if (dataAvailable) {
						psInsert.setTimestamp(7,event_timestamp);
						psInsert.setString(8,keyFlds);
					}
					try {
						psInsert.executeUpdate();
					} catch (SQLException se) {
						// Error code -803 with SQLSTATE 23505 is how DB2 reports a unique-key
						// violation. Unlike the Oracle branch, this check does not test dbType.
						if ((se.getErrorCode() == -803) && "23505".equals(se.getSQLState())) {
							// the record has been inserted by another thread since the select statemen
							psSelect.execute();
							rs = psSelect.getResultSet();
				            rs.first();
				            // update transac name if required
							String transacName = rs.getString("TRANSAC_NAME");
							if ((transacName == null) || transacName.length() == 0) {
								rs.updateString("TRANSAC_NAME",transac_name);
							}
							// update the start timestamp if required
							Timestamp startTimestamp = rs.getTimestamp("START_TIMESTAMP");
							if ((startTimestamp == null) || (event_timestamp.before(startTimestamp))) {
								rs.updateTimestamp("START_TIMESTAMP",event_timestamp);
						     }
							// update in flow list
							String inIsS = rs.getString("IN_IS_S");
							if (inIsS == null) {
								inIsS = "";
							}
							rs.updateString("IN_IS_S",inIsS + "{" + topo + "}");
							// update the last update timestamp if required
							Timestamp lastUpdateTimestamp = rs.getTimestamp("LAST_UPDT_TIMESTAMP");
							if (event_timestamp.after(lastUpdateTimestamp)) {
								rs.updateTimestamp("LAST_UPDT_TIMESTAMP",event_timestamp);
								// update the status if required
								String status = rs.getString(5);
						    	if (!("E".equals(status) || "F".equals(status))) {
									rs.updateString("STATUS", event_type);
								}
							}
							// update the last data update timestamp and the business data if required				
							Timestamp lastDataUpdateTsp = rs.getTimestamp("LAST_DATA_UPDT_TSP");					
							if (lastDataUpdateTsp == null) {
								lastDataUpdateTsp = new Timestamp(0);
							}
							if (event_timestamp.after(lastDataUpdateTsp)) {
								// update the business data if not empty
								if ((keyFlds!= null) && (keyFlds.length() > 0)) {
									rs.updateString("APPL_DATA",keyFlds);
									rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
								}
							} else {
								// update the business data if empty
								String applData = rs.getString("APPL_DATA");
								if ((keyFlds!= null) && (keyFlds.length() > 0) && ((applData == null) || (applData.length() == 0))) {
									rs.updateString("APPL_DATA",keyFlds);
									rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
								}
							}
							// Writes the merged row after losing the insert race. Other
							// SQLExceptions skip this and are rethrown unchanged.
							rs.updateRow();
						} else {
							throw se;
						}
					}
					psSelect.close();
					psInsert.close();
				} else {
		            // update transac name if required
					String transacName = rs.getString("TRANSAC_NAME");
					if ((transacName == null) || transacName.length() == 0) {
						rs.updateString("TRANSAC_NAME",transac_name);
					}
					// update the start timestamp if required
					Timestamp startTimestamp = rs.getTimestamp("START_TIMESTAMP");
					if ((startTimestamp == null) || (event_timestamp.before(startTimestamp))) {
						rs.updateTimestamp("START_TIMESTAMP",event_timestamp);
				     }
					// update in flow list
					String inIsS = rs.getString("IN_IS_S");
					if (inIsS == null) {
						inIsS = "";
					}
					// The same append rule as the Oracle branch: one "{broker/group}" entry per
					// start event.
					rs.updateString("IN_IS_S",inIsS + "{" + topo + "}");
					// update the last update timestamp if required
					Timestamp lastUpdateTimestamp = rs.getTimestamp("LAST_UPDT_TIMESTAMP");
					if (event_timestamp.after(lastUpdateTimestamp)) {
						rs.updateTimestamp("LAST_UPDT_TIMESTAMP",event_timestamp);
						// update the status if required
						String status = rs.getString(5);
				    	if (!("E".equals(status) || "F".equals(status))) {
							rs.updateString("STATUS", event_type);
						}
					}
					// update the last data update timestamp and the business data if required				
					Timestamp lastDataUpdateTsp = rs.getTimestamp("LAST_DATA_UPDT_TSP");					
					if (lastDataUpdateTsp == null) {
						lastDataUpdateTsp = new Timestamp(0);
					}
					if (event_timestamp.after(lastDataUpdateTsp)) {
						// update the business data if not empty
						if ((keyFlds!= null) && (keyFlds.length() > 0)) {
							rs.updateString("APPL_DATA",keyFlds);
							rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
						}
					} else {
						// update the business data if empty
						String applData = rs.getString("APPL_DATA");
						if ((keyFlds!= null) && (keyFlds.length() > 0) && ((applData == null) || (applData.length() == 0))) {
							rs.updateString("APPL_DATA",keyFlds);
							rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
						}
					}
					// Commits the column changes to the existing row through the updatable result
					// set.
					rs.updateRow();
					psSelect.close();
				}
			}
			// Closing here returns the connection. The finally block then closes it again, and any
			// error from that second close is only logged.
			connection.close();
		}
		catch(Throwable sqle) {
			System.out.println(sqle.toString());
			System.out.println("A message was received but the corresponding business flow could not be stored into DB2 due to the following exception");
			System.out.println("SQLException: " + sqle.getMessage());
			sqle.printStackTrace();
			// Rethrows after logging, so storeIntoDB's catch logs the same failure again and
			// passes it up.
			throw sqle;
		}
		finally {
			if( connection != null ) {
				try {
					connection.close();
				} catch(Throwable sqle) {
					System.out.println("A message was received but the corresponding busines flow could not be stored into DB2 due to the following exception");
					System.out.println("SQLException: " + sqle.getMessage());
					sqle.printStackTrace();
				}
			}
		}

    }
	
	/**
	 * Update the WMB_BUSTRANS table for the given msg that is an E (END) or F event.
	 */
	private void updateTransacTableForEndEvent(String transac_name, String event_type,String event_name,String topo,String msgflow_name,String appl_name,String node_name,String node_type,String terminal_name,String keyFlds,Timestamp event_timestamp,String global_transaction_id) throws Throwable {
		// Merges an "E" or "F" event into the transaction row, or creates the row if none exists.
		// It keeps the latest END_TIMESTAMP and appends the topology to IN_IS_E. It always sets
		// STATUS to this event's type, whatever the timestamps say. The Oracle and DB2 branches
		// again differ only in their duplicate-key codes.
		Connection connection = null;
		
		try {
			connection = ds.getConnection();
			// Oracle table
			if ("Oracle".equals(dbType)) {
				PreparedStatement psSelect = connection.prepareStatement("SELECT GLOBAL_TRANSACTION_ID,TRANSAC_NAME,START_TIMESTAMP,END_TIMESTAMP,STATUS,IN_IS_S,IN_IS_E,IN_IS_P,LAST_UPDT_TIMESTAMP,LAST_DATA_UPDT_TSP,APPL_DATA FROM " + dbSchema + "WMB_BUSTRANS WHERE GLOBAL_TRANSACTION_ID=? FOR UPDATE",ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
				psSelect.setString(1,global_transaction_id);
				psSelect.execute();
				ResultSet rs = psSelect.getResultSet();
				// Here the existing-row case comes first. The insert path is the else branch, and
				// it is less common once a start event has created the row.
				if (rs.first()) {
		            // update transac name if required
					String transacName = rs.getString("TRANSAC_NAME");
					if ((transacName == null) || transacName.length() == 0) {
						rs.updateString("TRANSAC_NAME",transac_name);
					}
					// update the end timestamp if required
					Timestamp endTimestamp = rs.getTimestamp("END_TIMESTAMP");
					// The latest end wins. A stored end T2 is replaced by an event at T3 when T3
					// is after T2, and an event at T1 before T2 leaves it.
					if ((endTimestamp == null) || (event_timestamp.after(endTimestamp))) {
						rs.updateTimestamp("END_TIMESTAMP",event_timestamp);
				     }
					// update out flow list
					String inIsE = rs.getString("IN_IS_E");
					if (inIsE == null) {
						inIsE = "";
					}
					rs.updateString("IN_IS_E",inIsE + "{" + topo + "}");
					// update the status and the last update timestamp if required
					Timestamp lastUpdateTimestamp = rs.getTimestamp("LAST_UPDT_TIMESTAMP");
					// STATUS is overwritten with this event's type regardless of event time. If an
					// "F" event is processed after an "E", the status ends as "F", and the reverse
					// order leaves it as "E".
					rs.updateString("STATUS",event_type);
					// The last-update time only moves forward. An end event older than the stored
					// time changes the status but not this timestamp.
					if (event_timestamp.after(lastUpdateTimestamp)) {
						rs.updateTimestamp("LAST_UPDT_TIMESTAMP",event_timestamp);
					}
					// update the last data update timestamp and the business data if required				
					Timestamp lastDataUpdateTsp = rs.getTimestamp("LAST_DATA_UPDT_TSP");					
					if (lastDataUpdateTsp == null) {
						lastDataUpdateTsp = new Timestamp(0);
					}
					// The same data rule as the start merge applies. Newer events with data
					// replace APPL_DATA, and older ones only fill an empty value.
					if (event_timestamp.after(lastDataUpdateTsp)) {
						// update the business data if not empty
						if ((keyFlds!= null) && (keyFlds.length() > 0)) {
							rs.updateString("APPL_DATA",keyFlds);
							rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
						}
					} else {
						// update the business data if empty
						String applData = rs.getString("APPL_DATA");
						if ((keyFlds!= null) && (keyFlds.length() > 0) && ((applData == null) || (applData.length() == 0))) {
							rs.updateString("APPL_DATA",keyFlds);
							rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
						}
					}
					rs.updateRow();
					psSelect.close();
				} else {
					boolean dataAvailable = false;
					if ((keyFlds != null) && (keyFlds.length() > 0)) {
						dataAvailable = true;
					}
					String psStr = null;
					if (dataAvailable) {
						// A row created by an end event has no START_TIMESTAMP. A later start
						// event sees null there and sets it.
						psStr = "INSERT INTO " + dbSchema + "WMB_BUSTRANS(GLOBAL_TRANSACTION_ID,TRANSAC_NAME,END_TIMESTAMP,LAST_UPDT_TIMESTAMP,IN_IS_E,STATUS,LAST_DATA_UPDT_TSP,APPL_DATA) "
								+ "VALUES(?,?,?,?,?,?,?,?)";
					} else {
						psStr = "INSERT INTO " + dbSchema + "WMB_BUSTRANS(GLOBAL_TRANSACTION_ID,TRANSAC_NAME,END_TIMESTAMP,LAST_UPDT_TIMESTAMP,IN_IS_E,STATUS) "
								+ "VALUES(?,?,?,?,?,?)";						
					}
					PreparedStatement psInsert = connection.prepareStatement(psStr);
					psInsert.setString(1,global_transaction_id);
					psInsert.setString(2,transac_name);
					psInsert.setTimestamp(3,event_timestamp);
					psInsert.setTimestamp(4,event_timestamp);
					// IN_IS_E starts with this event's topology. A later start event fills IN_IS_S
					// independently.
					psInsert.setString(5,"{" + topo + "}");
					psInsert.setString(6,event_type);
					if (dataAvailable) {
						psInsert.setTimestamp(7,event_timestamp);
						psInsert.setString(8,keyFlds);
					}
					try {
						psInsert.executeUpdate();
					} catch (SQLException se) {
						// Oracle's unique-key violation means another consumer created the row
						// after the select found none. The row is reselected and merged with the
						// end rules.
						if ("Oracle".equals(dbType) && (se.getErrorCode() == 1) && "23000".equals(se.getSQLState())) {
							// the record has been inserted by another thread since the select statemen
							psSelect.execute();
							rs = psSelect.getResultSet();
				            rs.first();
				            // update transac name if required
							String transacName = rs.getString("TRANSAC_NAME");
							if ((transacName == null) || transacName.length() == 0) {
								rs.updateString("TRANSAC_NAME",transac_name);
							}
							// update the end timestamp if required
							Timestamp endTimestamp = rs.getTimestamp("END_TIMESTAMP");
							if ((endTimestamp == null) || (event_timestamp.after(endTimestamp))) {
								rs.updateTimestamp("END_TIMESTAMP",event_timestamp);
						     }
							// update out flow list
							String inIsE = rs.getString("IN_IS_E");
							if (inIsE == null) {
								inIsE = "";
							}
							// Each end event appends its "{broker/group}" entry to the existing
							// end-flow list.
							rs.updateString("IN_IS_E",inIsE + "{" + topo + "}");
							// update the status and the last update timestamp if required
							Timestamp lastUpdateTimestamp = rs.getTimestamp("LAST_UPDT_TIMESTAMP");
							// As in the main merge, the end event's type replaces STATUS
							// unconditionally, even when the row was just created by a concurrent
							// start or other event.
							rs.updateString("STATUS",event_type);
							if (event_timestamp.after(lastUpdateTimestamp)) {
								rs.updateTimestamp("LAST_UPDT_TIMESTAMP",event_timestamp);
							}
							// update the last data update timestamp and the business data if required				
							Timestamp lastDataUpdateTsp = rs.getTimestamp("LAST_DATA_UPDT_TSP");					
							if (lastDataUpdateTsp == null) {
								lastDataUpdateTsp = new Timestamp(0);
							}
							if (event_timestamp.after(lastDataUpdateTsp)) {
								// update the business data if not empty
								if ((keyFlds!= null) && (keyFlds.length() > 0)) {
									rs.updateString("APPL_DATA",keyFlds);
									rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
								}
							} else {
								// update the business data if empty
								String applData = rs.getString("APPL_DATA");
								if ((keyFlds!= null) && (keyFlds.length() > 0) && ((applData == null) || (applData.length() == 0))) {
									rs.updateString("APPL_DATA",keyFlds);
									rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
								}
							}
							// Persists the merged end-event changes after the lost insert.
							rs.updateRow();
						} else {
							throw se;
						}
					}
					// psSelect stays open until here, because the duplicate-key path reruns it
					// before the two statements are closed.
					psSelect.close();
					psInsert.close();
				}
			} else {
				// The DB2 end-event branch. It mirrors the Oracle steps above and checks DB2's
				// duplicate-key codes on insert.
				PreparedStatement psSelect = connection.prepareStatement("SELECT GLOBAL_TRANSACTION_ID,TRANSAC_NAME,START_TIMESTAMP,END_TIMESTAMP,STATUS,IN_IS_S,IN_IS_E,IN_IS_P,LAST_UPDT_TIMESTAMP,LAST_DATA_UPDT_TSP,APPL_DATA FROM " + dbSchema + "WMB_BUSTRANS WHERE GLOBAL_TRANSACTION_ID=? FOR UPDATE",ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
				psSelect.setString(1,global_transaction_id);
				psSelect.execute();
				ResultSet rs = psSelect.getResultSet();
				if (rs.first()) {
		            // update transac name if required
					String transacName = rs.getString("TRANSAC_NAME");
					if ((transacName == null) || transacName.length() == 0) {
						rs.updateString("TRANSAC_NAME",transac_name);
					}
					// update the end timestamp if required
					Timestamp endTimestamp = rs.getTimestamp("END_TIMESTAMP");
					if ((endTimestamp == null) || (event_timestamp.after(endTimestamp))) {
						rs.updateTimestamp("END_TIMESTAMP",event_timestamp);
				     }
					// update out flow list
					String inIsE = rs.getString("IN_IS_E");
					if (inIsE == null) {
						inIsE = "";
					}
					rs.updateString("IN_IS_E",inIsE + "{" + topo + "}");
					// update the status and the last update timestamp if required
					Timestamp lastUpdateTimestamp = rs.getTimestamp("LAST_UPDT_TIMESTAMP");
					// Marks the transaction ended with "E" or "F", with no timestamp condition.
					rs.updateString("STATUS",event_type);
					if (event_timestamp.after(lastUpdateTimestamp)) {
						rs.updateTimestamp("LAST_UPDT_TIMESTAMP",event_timestamp);
					}
					// update the last data update timestamp and the business data if required				
					Timestamp lastDataUpdateTsp = rs.getTimestamp("LAST_DATA_UPDT_TSP");					
					if (lastDataUpdateTsp == null) {
						lastDataUpdateTsp = new Timestamp(0);
					}
					if (event_timestamp.after(lastDataUpdateTsp)) {
						// update the business data if not empty
						if ((keyFlds!= null) && (keyFlds.length() > 0)) {
							rs.updateString("APPL_DATA",keyFlds);
							rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
						}
					} else {
						// update the business data if empty
						String applData = rs.getString("APPL_DATA");
						if ((keyFlds!= null) && (keyFlds.length() > 0) && ((applData == null) || (applData.length() == 0))) {
							rs.updateString("APPL_DATA",keyFlds);
							rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
						}
					}
					// Writes the end-event merge for the row that already existed.
					rs.updateRow();
					psSelect.close();					
				} else {
					boolean dataAvailable = false;
					if ((keyFlds != null) && (keyFlds.length() > 0)) {
						dataAvailable = true;
					}
					String psStr = null;
					if (dataAvailable) {
						psStr = "INSERT INTO " + dbSchema + "WMB_BUSTRANS(GLOBAL_TRANSACTION_ID,TRANSAC_NAME,END_TIMESTAMP,LAST_UPDT_TIMESTAMP,IN_IS_E,STATUS,LAST_DATA_UPDT_TSP,APPL_DATA) "
								+ "VALUES(?,?,?,?,?,?,?,?)";
					} else {
						psStr = "INSERT INTO " + dbSchema + "WMB_BUSTRANS(GLOBAL_TRANSACTION_ID,TRANSAC_NAME,END_TIMESTAMP,LAST_UPDT_TIMESTAMP,IN_IS_E,STATUS) "
								+ "VALUES(?,?,?,?,?,?)";						
					}
					PreparedStatement psInsert = connection.prepareStatement(psStr);
					psInsert.setString(1,global_transaction_id);
					psInsert.setString(2,transac_name);
					psInsert.setTimestamp(3,event_timestamp);
					psInsert.setTimestamp(4,event_timestamp);
					psInsert.setString(5,"{" + topo + "}");
					psInsert.setString(6,event_type);
					if (dataAvailable) {
						psInsert.setTimestamp(7,event_timestamp);
						psInsert.setString(8,keyFlds);
					}
					try {
						psInsert.executeUpdate();
					} catch (SQLException se) {
						// The DB2 unique-key violation codes. A match means a concurrent insert
						// won, so the row is reread and merged.
						if ((se.getErrorCode() == -803) && "23505".equals(se.getSQLState())) {
							// the record has been inserted by another thread since the select statemen
							psSelect.execute();
							rs = psSelect.getResultSet();
				            rs.first();
				            // update transac name if required
							String transacName = rs.getString("TRANSAC_NAME");
							if ((transacName == null) || transacName.length() == 0) {
								rs.updateString("TRANSAC_NAME",transac_name);
							}
							// update the end timestamp if required
							Timestamp endTimestamp = rs.getTimestamp("END_TIMESTAMP");
							if ((endTimestamp == null) || (event_timestamp.after(endTimestamp))) {
								rs.updateTimestamp("END_TIMESTAMP",event_timestamp);
						     }
							// update out flow list
							String inIsE = rs.getString("IN_IS_E");
							if (inIsE == null) {
								inIsE = "";
							}
							rs.updateString("IN_IS_E",inIsE + "{" + topo + "}");
							// update the status and the last update timestamp if required
							Timestamp lastUpdateTimestamp = rs.getTimestamp("LAST_UPDT_TIMESTAMP");
							// The end status is applied unconditionally here too, the same as in
							// the main merge.
							rs.updateString("STATUS",event_type);
							if (event_timestamp.after(lastUpdateTimestamp)) {
								rs.updateTimestamp("LAST_UPDT_TIMESTAMP",event_timestamp);
							}
							// update the last data update timestamp and the business data if required				
							Timestamp lastDataUpdateTsp = rs.getTimestamp("LAST_DATA_UPDT_TSP");					
							if (lastDataUpdateTsp == null) {
								lastDataUpdateTsp = new Timestamp(0);
							}
							if (event_timestamp.after(lastDataUpdateTsp)) {
								// update the business data if not empty
								if ((keyFlds!= null) && (keyFlds.length() > 0)) {
									rs.updateString("APPL_DATA",keyFlds);
									rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
								}
							} else {
								// update the business data if empty
								String applData = rs.getString("APPL_DATA");
								if ((keyFlds!= null) && (keyFlds.length() > 0) && ((applData == null) || (applData.length() == 0))) {
									rs.updateString("APPL_DATA",keyFlds);
									rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
								}
							}
							rs.updateRow();
						} else {
							throw se;
						}
					}
					psSelect.close();
					psInsert.close();	
				}
			}
			// Returns the connection. Later close failures in finally are logged only.
			connection.close();
		}
		catch(Throwable sqle) {
			System.out.println(sqle.toString());
			System.out.println("A message was received but the corresponding business flow could not be stored into DB2 due to the following exception");
			System.out.println("SQLException: " + sqle.getMessage());
			sqle.printStackTrace();
			throw sqle;
		}
		finally {
			if( connection != null ) {
				try {
					connection.close();
				} catch(Throwable sqle) {
					System.out.println("A message was received but the corresponding busines flow could not be stored into DB2 due to the following exception");
					System.out.println("SQLException: " + sqle.getMessage());
					sqle.printStackTrace();
				}
			}
		}

    }	

	/**
	 * Update the WMB_BUSTRANS table for the given msg that is neither a start nor an end event.
	 */
	private void updateTransacTableForOtherEvent(String transac_name, String event_type,String event_name,String topo,String msgflow_name,String appl_name,String node_name,String node_type,String terminal_name,String keyFlds,Timestamp event_timestamp,String global_transaction_id) throws Throwable {
		// Merges an event that is neither start nor end. It appends the topology to IN_IS_P and
		// sets STATUS to this event's type, but only when the event is newer and the row has not
		// ended. It never touches START_TIMESTAMP or END_TIMESTAMP on an existing row. The two
		// vendor branches differ only in their duplicate-key codes.
		Connection connection = null;
		
		try {
			connection = ds.getConnection();
			// Oracle table
			if ("Oracle".equals(dbType)) {
				// This select lists LAST_DATA_UPDT_TSP before LAST_UPDT_TIMESTAMP, unlike the
				// other methods. Those two columns are read by name, and STATUS is still at
				// position 5, so getString(5) still reads STATUS.
				PreparedStatement psSelect = connection.prepareStatement("SELECT GLOBAL_TRANSACTION_ID,TRANSAC_NAME,START_TIMESTAMP,END_TIMESTAMP,STATUS,IN_IS_S,IN_IS_E,IN_IS_P,LAST_DATA_UPDT_TSP,LAST_UPDT_TIMESTAMP,APPL_DATA FROM " + dbSchema + "WMB_BUSTRANS WHERE GLOBAL_TRANSACTION_ID=? FOR UPDATE",ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
				psSelect.setString(1,global_transaction_id);
				psSelect.execute();
				ResultSet rs = psSelect.getResultSet();
				if (rs.first()) {
		            // update transac name if required
					String transacName = rs.getString("TRANSAC_NAME");
					if ((transacName == null) || transacName.length() == 0) {
						rs.updateString("TRANSAC_NAME",transac_name);
					}
					// update in flow list
					String inIsP = rs.getString("IN_IS_P");
					if (inIsP == null) {
						inIsP = "";
					}
					// Intermediate events build the IN_IS_P list, for example "{B1/EG1}{B1/EG2}"
					// after two events.
					rs.updateString("IN_IS_P",inIsP + "{" + topo + "}");
					// update the last update timestamp if required
					Timestamp lastUpdateTimestamp = rs.getTimestamp("LAST_UPDT_TIMESTAMP");
					// Status and last-update time move only for an event strictly newer than
					// LAST_UPDT_TIMESTAMP. An older intermediate event just adds its topology and
					// maybe data.
					if (event_timestamp.after(lastUpdateTimestamp)) {
						rs.updateTimestamp("LAST_UPDT_TIMESTAMP",event_timestamp);
						// update the status if required
						String status = rs.getString(5);
				    	// "E" and "F" are final. A newer intermediate event updates the timestamp
				    	// but keeps the ended status.
				    	if (!("E".equals(status) || "F".equals(status))) {
							rs.updateString("STATUS", event_type);
						}
					}
					// update the last data update timestamp and the business data if required				
					Timestamp lastDataUpdateTsp = rs.getTimestamp("LAST_DATA_UPDT_TSP");					
					if (lastDataUpdateTsp == null) {
						lastDataUpdateTsp = new Timestamp(0);
					}
					if (event_timestamp.after(lastDataUpdateTsp)) {
						// update the business data if not empty
						if ((keyFlds!= null) && (keyFlds.length() > 0)) {
							rs.updateString("APPL_DATA",keyFlds);
							rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
						}
					} else {
						// update the business data if empty
						String applData = rs.getString("APPL_DATA");
						if ((keyFlds!= null) && (keyFlds.length() > 0) && ((applData == null) || (applData.length() == 0))) {
							rs.updateString("APPL_DATA",keyFlds);
							rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
						}
					}
					rs.updateRow();
					psSelect.close();
				} else {
					boolean dataAvailable = false;
					if ((keyFlds != null) && (keyFlds.length() > 0)) {
						dataAvailable = true;
					}
					String psStr = null;
					if (dataAvailable) {
						// A row created here has neither start nor end time. A later start or end
						// event supplies them, because those merges treat a null timestamp as
						// replaceable.
						psStr = "INSERT INTO " + dbSchema + "WMB_BUSTRANS(GLOBAL_TRANSACTION_ID,TRANSAC_NAME,END_TIMESTAMP,LAST_UPDT_TIMESTAMP,IN_IS_P,STATUS,LAST_DATA_UPDT_TSP,APPL_DATA) "
								+ "VALUES(?,?,?,?,?,?,?,?)";
					} else {
						psStr = "INSERT INTO " + dbSchema + "WMB_BUSTRANS(GLOBAL_TRANSACTION_ID,TRANSAC_NAME,END_TIMESTAMP,LAST_UPDT_TIMESTAMP,IN_IS_P,STATUS) "
								+ "VALUES(?,?,?,?,?,?)";						
					}
					PreparedStatement psInsert = connection.prepareStatement(psStr);
					psInsert.setString(1,global_transaction_id);
					psInsert.setString(2,transac_name);
					// only an end event sets the end time
					psInsert.setTimestamp(3,null);
					psInsert.setTimestamp(4,event_timestamp);
					psInsert.setString(5,"{" + topo + "}");
					// The initial STATUS is whatever type the event carried. That can be "" when
					// the event name had no '#' separator.
					psInsert.setString(6,event_type);
					if (dataAvailable) {
						psInsert.setTimestamp(7,event_timestamp);
						psInsert.setString(8,keyFlds);
					}
					try {
						psInsert.executeUpdate();
					} catch (SQLException se) {
						// Oracle's duplicate-key signal. The row appeared concurrently, so it is
						// reread and merged with the intermediate rules.
						if ("Oracle".equals(dbType) && (se.getErrorCode() == 1) && "23000".equals(se.getSQLState())) {
							// the record has been inserted by another thread since the select statemen
							psSelect.execute();
							rs = psSelect.getResultSet();
				            rs.first();
				            // update transac name if required
							String transacName = rs.getString("TRANSAC_NAME");
							if ((transacName == null) || transacName.length() == 0) {
								rs.updateString("TRANSAC_NAME",transac_name);
							}
							// update in flow list
							String inIsP = rs.getString("IN_IS_P");
							if (inIsP == null) {
								inIsP = "";
							}
							// Each intermediate event adds its "{broker/group}" entry to the
							// existing list.
							rs.updateString("IN_IS_P",inIsP + "{" + topo + "}");
							// update the last update timestamp if required
							Timestamp lastUpdateTimestamp = rs.getTimestamp("LAST_UPDT_TIMESTAMP");
							if (event_timestamp.after(lastUpdateTimestamp)) {
								rs.updateTimestamp("LAST_UPDT_TIMESTAMP",event_timestamp);
								// update the status if required
								String status = rs.getString(5);
						    	if (!("E".equals(status) || "F".equals(status))) {
									rs.updateString("STATUS", event_type);
								}
							}
							// update the last data update timestamp and the business data if required				
							Timestamp lastDataUpdateTsp = rs.getTimestamp("LAST_DATA_UPDT_TSP");					
							if (lastDataUpdateTsp == null) {
								lastDataUpdateTsp = new Timestamp(0);
							}
							if (event_timestamp.after(lastDataUpdateTsp)) {
								// update the business data if not empty
								if ((keyFlds!= null) && (keyFlds.length() > 0)) {
									rs.updateString("APPL_DATA",keyFlds);
									rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
								}
							} else {
								// update the business data if empty
								String applData = rs.getString("APPL_DATA");
								if ((keyFlds!= null) && (keyFlds.length() > 0) && ((applData == null) || (applData.length() == 0))) {
									rs.updateString("APPL_DATA",keyFlds);
									rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
								}
							}
							// Saves the intermediate-event merge after the lost insert.
							rs.updateRow();
						} else {
							throw se;
						}
					}
					psSelect.close();
					psInsert.close();
				}
			} else {
				// The DB2 branch for intermediate events. Its steps match the Oracle branch above
				// apart from the duplicate-key check.
				PreparedStatement psSelect = connection.prepareStatement("SELECT GLOBAL_TRANSACTION_ID,TRANSAC_NAME,START_TIMESTAMP,END_TIMESTAMP,STATUS,IN_IS_S,IN_IS_E,IN_IS_P,LAST_DATA_UPDT_TSP,LAST_UPDT_TIMESTAMP,APPL_DATA FROM " + dbSchema + "WMB_BUSTRANS WHERE GLOBAL_TRANSACTION_ID=? FOR UPDATE",ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
				psSelect.setString(1,global_transaction_id);
				psSelect.execute();
				ResultSet rs = psSelect.getResultSet();
				if (rs.first()) {
		            // update transac name if required
					String transacName = rs.getString("TRANSAC_NAME");
					if ((transacName == null) || transacName.length() == 0) {
						rs.updateString("TRANSAC_NAME",transac_name);
					}
					// update in flow list
					String inIsP = rs.getString("IN_IS_P");
					if (inIsP == null) {
						inIsP = "";
					}
					rs.updateString("IN_IS_P",inIsP + "{" + topo + "}");
					// update the last update timestamp if required
					Timestamp lastUpdateTimestamp = rs.getTimestamp("LAST_UPDT_TIMESTAMP");
					if (event_timestamp.after(lastUpdateTimestamp)) {
						rs.updateTimestamp("LAST_UPDT_TIMESTAMP",event_timestamp);
						// update the status if required
						String status = rs.getString(5);
				    	// A newer intermediate event sets STATUS only while the transaction has
				    	// not reached "E" or "F".
				    	if (!("E".equals(status) || "F".equals(status))) {
							rs.updateString("STATUS", event_type);
						}
					}
					// update the last data update timestamp and the business data if required				
					Timestamp lastDataUpdateTsp = rs.getTimestamp("LAST_DATA_UPDT_TSP");					
					if (lastDataUpdateTsp == null) {
						lastDataUpdateTsp = new Timestamp(0);
					}
					if (event_timestamp.after(lastDataUpdateTsp)) {
						// update the business data if not empty
						if ((keyFlds!= null) && (keyFlds.length() > 0)) {
							rs.updateString("APPL_DATA",keyFlds);
							rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
						}
					} else {
						// update the business data if empty
						String applData = rs.getString("APPL_DATA");
						if ((keyFlds!= null) && (keyFlds.length() > 0) && ((applData == null) || (applData.length() == 0))) {
							rs.updateString("APPL_DATA",keyFlds);
							rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
						}
					}
					// Writes the intermediate merge to the existing row.
					rs.updateRow();
					psSelect.close();
				} else {
					boolean dataAvailable = false;
					if ((keyFlds != null) && (keyFlds.length() > 0)) {
						dataAvailable = true;
					}
					String psStr = null;
					if (dataAvailable) {
						psStr = "INSERT INTO " + dbSchema + "WMB_BUSTRANS(GLOBAL_TRANSACTION_ID,TRANSAC_NAME,END_TIMESTAMP,LAST_UPDT_TIMESTAMP,IN_IS_P,STATUS,LAST_DATA_UPDT_TSP,APPL_DATA) "
								+ "VALUES(?,?,?,?,?,?,?,?)";
					} else {
						psStr = "INSERT INTO " + dbSchema + "WMB_BUSTRANS(GLOBAL_TRANSACTION_ID,TRANSAC_NAME,END_TIMESTAMP,LAST_UPDT_TIMESTAMP,IN_IS_P,STATUS) "
								+ "VALUES(?,?,?,?,?,?)";						
					}
					PreparedStatement psInsert = connection.prepareStatement(psStr);
					psInsert.setString(1,global_transaction_id);
					psInsert.setString(2,transac_name);
					// only an end event sets the end time
					psInsert.setTimestamp(3,null);
					psInsert.setTimestamp(4,event_timestamp);
					psInsert.setString(5,"{" + topo + "}");
					psInsert.setString(6,event_type);
					if (dataAvailable) {
						psInsert.setTimestamp(7,event_timestamp);
						psInsert.setString(8,keyFlds);
					}
					try {
						psInsert.executeUpdate();
					} catch (SQLException se) {
						// DB2's duplicate-key codes. On a match, the concurrently inserted row is
						// merged instead.
						if ((se.getErrorCode() == -803) && "23505".equals(se.getSQLState())) {
							// the record has been inserted by another thread since the select statemen
							psSelect.execute();
							rs = psSelect.getResultSet();
				            rs.first();
				            // update transac name if required
							String transacName = rs.getString("TRANSAC_NAME");
							if ((transacName == null) || transacName.length() == 0) {
								rs.updateString("TRANSAC_NAME",transac_name);
							}
							// update in flow list
							String inIsP = rs.getString("IN_IS_P");
							if (inIsP == null) {
								inIsP = "";
							}
							rs.updateString("IN_IS_P",inIsP + "{" + topo + "}");
							// update the last update timestamp if required
							Timestamp lastUpdateTimestamp = rs.getTimestamp("LAST_UPDT_TIMESTAMP");
							if (event_timestamp.after(lastUpdateTimestamp)) {
								rs.updateTimestamp("LAST_UPDT_TIMESTAMP",event_timestamp);
								// update the status if required
								String status = rs.getString(5);
						    	if (!("E".equals(status) || "F".equals(status))) {
									rs.updateString("STATUS", event_type);
								}
							}
							// update the last data update timestamp and the business data if required				
							Timestamp lastDataUpdateTsp = rs.getTimestamp("LAST_DATA_UPDT_TSP");					
							if (lastDataUpdateTsp == null) {
								lastDataUpdateTsp = new Timestamp(0);
							}
							if (event_timestamp.after(lastDataUpdateTsp)) {
								// update the business data if not empty
								if ((keyFlds!= null) && (keyFlds.length() > 0)) {
									rs.updateString("APPL_DATA",keyFlds);
									rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
								}
							} else {
								// update the business data if empty
								String applData = rs.getString("APPL_DATA");
								if ((keyFlds!= null) && (keyFlds.length() > 0) && ((applData == null) || (applData.length() == 0))) {
									rs.updateString("APPL_DATA",keyFlds);
									rs.updateTimestamp("LAST_DATA_UPDT_TSP",event_timestamp);
								}
							}
							// Persists the merge for the row another consumer created.
							rs.updateRow();
						} else {
							throw se;
						}
					}
					psSelect.close();
					psInsert.close();
				}
			}
			// Returns the connection to the data source. The finally block's second close only
			// logs errors.
			connection.close();
		}
		catch(Throwable sqle) {
			System.out.println(sqle.toString());
			System.out.println("A message was received but the corresponding business flow could not be stored into DB2 due to the following exception");
			System.out.println("SQLException: " + sqle.getMessage());
			sqle.printStackTrace();
			throw sqle;
		}
		finally {
			if( connection != null ) {
				try {
					connection.close();
				} catch(Throwable sqle) {
					System.out.println("A message was received but the corresponding busines flow could not be stored into DB2 due to the following exception");
					System.out.println("SQLException: " + sqle.getMessage());
					sqle.printStackTrace();
				}
			}
		}

    }

	// Prints each event field on its own line, between a blank line and a row of asterisks.
	// event_timestamp must not be null, because toString is called on it directly.
	private void printValues(String msgId,String transac_name,String event_type,String event_name,String topo,String msgflow_name,String appl_name,String node_name,String node_type,String terminal_name,String keyFieldsStrBuffer,Timestamp event_timestamp,String global_transaction_id) {
		System.out.println("\n");
		System.out.println("msgId: " + msgId);
		System.out.println("transac_name: " + transac_name);
		System.out.println("event_type: " + event_type);
		System.out.println("event_name: " + event_name);
		System.out.println("broker/exgrp: " + topo);
		System.out.println("msgflow_name: " + msgflow_name);
		System.out.println("appl_name: " + appl_name);
		System.out.println("node_name: " + node_name);
		System.out.println("node_type: " + node_type);
		System.out.println("terminal_name: " + terminal_name);
		System.out.println("keyFields: " + keyFieldsStrBuffer);
		System.out.println("event_timestamp: " + event_timestamp.toString());
		System.out.println("global_transaction_id: " + global_transaction_id);
		System.out.println("***********************************************************************\n");		
	}
}
