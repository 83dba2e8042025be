/*
 * Parses an address book XML file with SAX into a list of ContactView objects. analyseSAXParser
 * builds the reader, turns off external entities where the parser allows it, and feeds the file to
 * a new handler. startElement creates a contact for each AddressBook element and a Phone, Email or
 * Address for each child, setting currentstate so that characters knows where the text goes.
 * endElement appends each child to its contact's lists and the finished contact to contacts.
 */
package com.telrerex.ui.settings;

import com.telrerex.model.Address;
import com.telrerex.model.ContactView;
import com.telrerex.model.Email;
import com.telrerex.model.Phone;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MyHandler extends DefaultHandler {

	private List<ContactView>contacts ;
	private ContactView addressbook;

	private Address address;
	private Email email;
	private Phone phone;
	
	private List<Address>addresses;
	private List<Email>emails;
	private List<Phone>phones;
	
	final int ADB_NAME = 1;
	final int ADB_PHONE = 2;
	final int ADB_EMAIL = 3;
	final int ADB_ADDRESS = 4;
	/**
	 * Field that the next text chunk belongs to; 0 means text is ignored.
	 */
	int currentstate = 0;

	@Override
	public void startDocument() throws SAXException {
		// contacts is created only when parsing starts, so getContacts returns null before then.
		contacts = new ArrayList<ContactView>();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Tag names are matched on qName, ignoring case; userInfo only clears the pending state.
		if (qName.equalsIgnoreCase("userInfo")) {
			currentstate = 0;
			
		}
		// Each AddressBook gets fresh lists, so one contact's children are not shared with
		// another.
		if (qName.equalsIgnoreCase("AddressBook")) {
			addressbook =new ContactView();
			addresses = new ArrayList<Address>();
			emails = new ArrayList<Email>();
			phones = new ArrayList<Phone>();
		}
		if (qName.equalsIgnoreCase("name")) {
			currentstate = ADB_NAME;
		}
		if (qName.equalsIgnoreCase("phone")) {
			phone = new Phone();
			currentstate = ADB_PHONE;
			// The type attribute is optional; without it the Phone keeps its default type.
			if(attributes.getValue("type")!=null){
				phone.setType(attributes.getValue("type"));
			}
			
		}
		if (qName.equalsIgnoreCase("email")) {
			email = new Email();
			currentstate = ADB_EMAIL;
			if(attributes.getValue("type")!=null){
				email.setType(attributes.getValue("type"));
			}
			
		}
		if (qName.equalsIgnoreCase("address")) {
			address = new Address();
			currentstate = ADB_ADDRESS;
			if(attributes.getValue("type")!=null){
				address.setAddressType(attributes.getValue("type"));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)throws SAXException {
		if (qName.equalsIgnoreCase("AddressBook")) {
			addressbook.setPhone(phones);
			addressbook.setEmail(emails);
			addressbook.setAddress(addresses);
			contacts.add(addressbook);
		}
		if(qName.equalsIgnoreCase("phone")){
			phones.add(phone);
		}
		if(qName.equalsIgnoreCase("email")){
			emails.add(email);
		}
		if(qName.equalsIgnoreCase("address")){
			addresses.add(address);
		}
		
	}

	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {
		String value = new String(ch, start, length);
		// Only the first text chunk after a tracked start tag is stored, because every case resets
		// currentstate to 0.
		switch (currentstate) {
		case ADB_NAME:
			addressbook.setName(value);
			currentstate = 0;
			break;
		case ADB_PHONE:
			phone.setPhone(value);
			currentstate = 0;
			break;
		case ADB_EMAIL:
			email.setEmail(value);
			currentstate = 0;
			break;
		case ADB_ADDRESS:
			address.setAddress(value);
			currentstate = 0;
			break;
		default:
			break;
		}
	}
	public List<ContactView> getContacts() {
		return contacts;
	}

	public void setContacts(List<ContactView> contacts) {
		this.contacts = contacts;
	}

	public static List<ContactView> analyseSAXParser(String filename) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		XMLReader reader = parser.getXMLReader();
		try {
			// Turns off external general and parameter entities; a parser that lacks these
			// features throws, and the catch lets parsing go ahead.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// the parser does not support turning these features off
		}
		MyHandler myhandler = new MyHandler();
		reader.setContentHandler(myhandler);
		File file = new File(filename);
		InputSource is = new InputSource(new FileInputStream(file));
		reader.parse(is);

		return myhandler.getContacts();
	}
}
