/*
 * Builds a map from each contact's id to a ContactRecord holding the contact's display name and
 * sets of phone numbers, email addresses, postal addresses and organization names, all read
 * through the Android contacts provider. loadContacts must run first, because it creates one
 * record per contact row. Every later pass only adds values to records already in the map and
 * skips data rows whose contact id has no entry. Each pass opens one cursor, walks it once and
 * closes it in a finally block.
 */
package com.baidu.input.pub;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.HashMap;
import java.util.HashSet;

public final class ContactLoader {
	protected String idColumn;
	protected ContentResolver mContentResolver;
	protected Uri contactsUri;
	protected Uri dataUri;
	protected Uri phoneUri;
	protected Uri emailUri;
	protected String nameColumn;
	protected String contactIdColumn;
	protected String phoneNumberColumn;
	protected String phoneTypeColumn;
	protected String emailAddressColumn;

	public ContactLoader(Context context) {
		idColumn = "_id";
		mContentResolver = context.getContentResolver();
		contactsUri = ContactsContract.Contacts.CONTENT_URI;
		dataUri = ContactsContract.Data.CONTENT_URI;
		phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		nameColumn = "display_name";
		contactIdColumn = "contact_id";
		// Number, type and email address sit in the generic data columns of their rows, so phone
		// number and email address share one column name.
		phoneNumberColumn = "data1";
		phoneTypeColumn = "data2";
		emailAddressColumn = "data1";
	}
	
	/**
	 * Keys are contact id strings from the contacts table. Phone and email rows give their contact
	 * id as a string too, so map.get finds the same record. An existing entry under the same key
	 * is replaced by a fresh record.
	 */
	public void loadContacts(final HashMap map) {
		Cursor cur = null, phoneCursor = null, emailCursor = null;
		try {
			cur = mContentResolver.query(contactsUri, new String[] {
					idColumn, nameColumn }, null, null, null);
			if (cur != null && cur.moveToFirst()){
				do{
					ContactRecord data;
					data = new ContactRecord();
					// The array must have more than five slots, since this class writes slots 0 to
					// 5: 0 mobile numbers, 1 other phone types, 2 home addresses, 3 emails, 4
					// organizations, 5 other addresses. Slots stay null until their first value,
					// so readers must check for null.
					data.infoSets = new HashSet[Constants.CONTACT_FIELD_COUNT];
					data.mName = cur.getString(cur.getColumnIndex(nameColumn));
					map.put(cur.getString(cur.getColumnIndex(idColumn)), data);
				}while (cur.moveToNext());
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		phoneCursor = mContentResolver.query(phoneUri, new String[] {
				contactIdColumn, phoneNumberColumn, phoneTypeColumn },
				null, null, null);
		try {
			if (phoneCursor != null && phoneCursor.moveToFirst()){
				do{
					String id = phoneCursor.getString(phoneCursor.getColumnIndex(contactIdColumn));
					String phoneNumber = phoneCursor.getString(phoneCursor
									.getColumnIndex(phoneNumberColumn));
					int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(phoneTypeColumn));
					// Because each slot is a set, a number listed twice under the same kind is
					// kept once.
					ContactRecord data = (ContactRecord) map.get(id);
					if (data != null) {
						// Only the mobile type goes to slot 0; home, work and every other type
						// share slot 1.
						if (phoneType == Phone.TYPE_MOBILE) {
							if (data.infoSets[0] == null)
								data.infoSets[0] = new HashSet();
							data.infoSets[0].add(phoneNumber);
						} else {
							if (data.infoSets[1] == null)
								data.infoSets[1] = new HashSet();
							data.infoSets[1].add(phoneNumber);
						}
					}
				}while (phoneCursor.moveToNext());
			}
		} finally {
			if (phoneCursor != null)
				phoneCursor.close();
		}

		emailCursor = mContentResolver.query(emailUri, new String[] {
				contactIdColumn, emailAddressColumn }, null, null, null);
		try {
			if (emailCursor != null && emailCursor.moveToFirst()) {
				do{
					String id = emailCursor.getString(emailCursor.getColumnIndex(contactIdColumn));
					String email = emailCursor.getString(emailCursor
							.getColumnIndex(emailAddressColumn));

					ContactRecord user = (ContactRecord) map.get(id);
					// Rows with a null address add nothing.
					if (user != null && email != null){
						if (user.infoSets[3] == null)
							user.infoSets[3] = new HashSet();
						user.infoSets[3].add(email);
					}
				}while (emailCursor.moveToNext());
			}
		} finally {
			if (emailCursor != null)
				emailCursor.close();
		}
		// Both passes query the generic data table filtered by mimetype and fill only the records
		// created above.
		loadPostalAddresses(map);
		loadOrganizations(map);
	}
	
	/**
	 * Joins street, PO box, neighborhood, city, region, postcode and country in that order, with
	 * no separators and skipping null parts. For example, street "1 Main St" and city
	 * "Springfield", with the rest null, give "1 Main StSpringfield".
	 */
	public final void loadPostalAddresses(final HashMap map) {
		Cursor pAct = null;
		final String selection = "mimetype = ?";
		final String[] selectionArgs = new String[] { StructuredPostal.CONTENT_ITEM_TYPE };
		final String[] projection = new String[] { contactIdColumn,
												StructuredPostal.STREET, 
												StructuredPostal.POBOX,
												StructuredPostal.NEIGHBORHOOD, 
												StructuredPostal.CITY,
												StructuredPostal.REGION, 
												StructuredPostal.POSTCODE,
												StructuredPostal.COUNTRY,
												StructuredPostal.TYPE };
		try {
			pAct = mContentResolver.query(dataUri, projection,
					selection, selectionArgs, null);
			if (pAct != null && pAct.moveToFirst()) {
				do{
					String contactId = pAct.getString(pAct
									.getColumnIndex(contactIdColumn));
					ContactRecord data = (ContactRecord) map.get(contactId);
					if(data != null){
						StringBuilder addrBuilder = new StringBuilder();
						String addrPrefix = pAct
								.getString(pAct
										.getColumnIndex(StructuredPostal.STREET));
						if(addrPrefix != null){
							addrBuilder.append(addrPrefix);
						}
						
						addrPrefix = pAct.getString(pAct
								.getColumnIndex(StructuredPostal.POBOX));
						if(addrPrefix != null){
							addrBuilder.append(addrPrefix);
						}
						
						addrPrefix = pAct.getString(pAct
								.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
						if(addrPrefix != null){
							addrBuilder.append(addrPrefix);
						}
						
						addrPrefix = pAct.getString(pAct
								.getColumnIndex(StructuredPostal.CITY));
						if(addrPrefix != null){
							addrBuilder.append(addrPrefix);
						}
						
						addrPrefix = pAct.getString(pAct
								.getColumnIndex(StructuredPostal.REGION));
						if(addrPrefix != null){
							addrBuilder.append(addrPrefix);
						}
						
						addrPrefix = pAct.getString(pAct
								.getColumnIndex(StructuredPostal.POSTCODE));
						if(addrPrefix != null){
							addrBuilder.append(addrPrefix);
						}
						
						addrPrefix = pAct.getString(pAct
								.getColumnIndex(StructuredPostal.COUNTRY));
						if(addrPrefix != null){
							addrBuilder.append(addrPrefix);
						}
						// Home addresses go to slot 2; work, other and custom types go to slot 5.
						if (pAct.getInt(pAct
								.getColumnIndex(StructuredPostal.TYPE)) == StructuredPostal.TYPE_HOME) {
							if (data.infoSets[2] == null)
								data.infoSets[2] = new HashSet();
							data.infoSets[2].add(addrBuilder.toString());
						} else {
							if (data.infoSets[5] == null)
								data.infoSets[5] = new HashSet();
							data.infoSets[5].add(addrBuilder.toString());
						}
					}
				}while (pAct.moveToNext());
			}
		} finally {
			if (pAct != null)
				pAct.close();
		}
	}

	/**
	 * Organization.DATA is the company column, so slot 4 collects company names; rows with a null
	 * name add nothing.
	 */
	public final void loadOrganizations(final HashMap map) {
		Cursor org = null;
		final String selection = "mimetype = ?";
		final String[] selectionArgs = new String[] { Organization.CONTENT_ITEM_TYPE };

		try {
			org = mContentResolver.query(dataUri, new String[] {
					contactIdColumn, Organization.DATA }, selection,
					selectionArgs, null);
			if (org != null && org.moveToFirst()) {
				do {
					String contactId = org.getString(org
							.getColumnIndex(contactIdColumn));
					String orgName = org.getString(org
							.getColumnIndex(Organization.DATA));
					ContactRecord data = (ContactRecord) map.get(contactId);
					if (data != null && orgName != null) {
						if (data.infoSets[4] == null) {
							data.infoSets[4] = new HashSet();
						}
						data.infoSets[4].add(orgName);
					}
				} while (org.moveToNext());
			}
		} finally {
			if (org != null)
				org.close();
		}
	}
}
