/*
 * Wraps a DOM document stored at a file path and exposes typed getters and setters that delegate
 * to an XmlElement around the root element. The constructor either creates a new document with a
 * Document root or parses the file. A missing file falls back to a new document, and when asked,
 * so does any other failure that left no root. Getters fall back when there is no root, while
 * setters call root directly. Changes stay in memory until save writes the whole document back to
 * the same path.
 */
package com.qualenix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XmlDocument
{
    private Document document   = null;
    private Element rootElement = null;
    //persistent root node
    private XmlElement root     = null;
    /**
     * The same path is used for loading and for save, so saving overwrites the loaded file.
     */
    private final String path;

    public void save(){
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        try{
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource    source     = new DOMSource(document);
            // Transformer failures are reported, not thrown, so a failed save leaves the caller
            // unaware.
            StreamResult result     = new StreamResult(new File(path));
            transformer.transform(source, result);
        }catch(Exception e){ErrorReporter.report(e);}
    }

    public ArrayList<? extends XmlSerializable> getElements(String tag){return (root != null) ? root.getChildObjects(tag) : null;}
    /**
     * The setters here dereference root directly, so they need a document that was loaded or
     * created.
     */
    public void setElements(ArrayList<? extends XmlSerializable> list, String tag){root.setObjectList(list, tag);}

    public String getString(String name)             {return (root != null) ? root.getChildText(name) : null;}
    public void setText(String tag, String text)     {root.setCDataChild(text, tag);}
    public void setString(String tag, String text)   {root.setTextChild(text, tag);}
    /**
     * Without a root, a throwaway XmlElement wrapping null supplies the result instead of a
     * constant fixed here.
     */
    public int getInt(String name)                   {return (root != null) ? root.getInt(name)        : new XmlElement(null).getInt(name);}
    public void setInt(int value, String name)       {root.setInt(value, name);}
    public float getFloat(String name)               {return (root != null) ? root.getFloat(name)      : new XmlElement(null).getFloat(name);}
    public void setFloat(float value, String name)   {root.setFloat(value, name);}
    public Boolean getBooleanOrDefault(String name, Boolean dflt)       {return (root != null) ? root.getBooleanOrDefault(name, dflt)  : dflt;}
    public void setBoolean(Boolean value, String name)                  {root.setBoolean(value, name);}
    public int getIntOrDefault(String name, int defaultValue)           {return (root != null) ? root.getIntOrDefault(name, defaultValue)  : defaultValue;}

    /**
     * Option bits for the two-argument constructor: CreateNew wins when both are set, and 0 loads
     * the file without the empty fallback.
     */
    public static final int ParseFromBuilder = 2;
    public static final int CreateNew        = 1;

    private void initialize(int fileOptions){
        // Example: options 3 has bit 1 set, so a new document is created and the file is never
        // read.
        if((fileOptions & CreateNew)  == CreateNew){
            createDocument();
        }else{
            // ParseFromBuilder only turns on the empty-document fallback in loadFile.
            loadFile(((fileOptions & ParseFromBuilder) == ParseFromBuilder));
        }
    }

    public XmlDocument(String path){
        this.path = path;
        // Loading with no fallback means a parse or IO error leaves root null.
        initialize(0);
    }

    public XmlDocument(String path, int options){
        this.path = path;
        initialize(options);
    }

    private void createDocument(){
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try{
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            // A newly created document's root element is always named Document.
            rootElement = document.createElement("Document");
            document.appendChild(rootElement);
        }catch(ParserConfigurationException pce){ErrorReporter.report(pce);}

        // Runs even when the builder threw, wrapping whatever rootElement holds at that point,
        // possibly null.
        root = new XmlElement(rootElement);
    }
    /**
     * When fallBackToEmpty is true, any load failure that leaves no root ends with a fresh empty
     * document.
     */
    private void loadFile(Boolean fallBackToEmpty){
        FileInputStream fis = null;

        try{
            try{
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                final DocumentBuilder builder = factory.newDocumentBuilder();

                // The stream is opened inside the try, so the finally can close it whatever parse
                // does.
                fis      = new FileInputStream(path);
                document = builder.parse(fis);

                //get the doc root
                rootElement = document.getDocumentElement();
                root        = new XmlElement(rootElement);
            }catch (FileNotFoundException e) {
                // A missing file is not reported: a fresh document is created, root becomes
                // non-null, and the fallback below does not run again.
                createDocument();
            }catch(ParserConfigurationException pe){
                // Parse and IO errors are reported; root stays null unless the fallback applies.
                ErrorReporter.report(pe);
            } catch (SAXException se) {
                ErrorReporter.report(se);
            } catch (IOException ie) {
                ErrorReporter.report(ie);
            }
        }
        finally{
            //fall back to an empty document when requested
            if((fallBackToEmpty) && (root == null)){
                // Example: a corrupt file throws SAXException, root stays null, and with
                // ParseFromBuilder set the document becomes a new empty one.
                createDocument();
            }

            // The stream is closed last, after any fallback, and errors from close are only
            // reported.
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException ioe) {
                    ErrorReporter.report(ioe);
                }
        }
    }
}
