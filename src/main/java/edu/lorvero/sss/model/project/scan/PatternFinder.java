package edu.lorvero.sss.model.project.scan;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for SAX parser events that collects the names of all patterns in the pointing pattern
 * file.
 */
class PatternFinder extends DefaultHandler {

    List<String> patternNames = new ArrayList<String>();

    public void startDocument() {
        patternNames.clear();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (localName.equals("pattern")) {
            patternNames.add(attributes.getValue(uri, "name"));
        }
    }
}
