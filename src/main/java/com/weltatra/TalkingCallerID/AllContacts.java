/*
 * Shows the contacts stored in the don't-speak list as a multiple-choice list and lets the user
 * add or drop entries. The list is a comma-separated string of contact IDs held by MyPreferences.
 * onCreate reads the Type and Msg extras, builds the header with its two buttons, fills the list
 * through displayDoNotSpeakList and checks each row whose ID is stored. The add button opens the
 * system contact picker, onActivityResult appends the picked ID to the string, and onResume
 * rebuilds the list so the new contact appears. The remove button rewrites the string from the
 * unchecked rows and rebuilds the list.
 */
package com.weltatra.TalkingCallerID;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AllContacts  extends ListActivity  {
	ListView mListView;
	Button mAddButton;
	Button mRemoveButton;
	View mHeaderView;
	int mType;
	TextView mTextView;
	 @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

		setContentView(R.layout.selectedcontacts);
		mHeaderView  = View.inflate(this, R.layout.headerview, null);
		mHeaderView.setVisibility(View.VISIBLE);

		mAddButton = (Button)mHeaderView.findViewById(R.id.done_btn);
		mRemoveButton = (Button)mHeaderView.findViewById(R.id.remove_btn);
		mTextView = (TextView)mHeaderView.findViewById(R.id.type);
		mTextView.setText(getIntent().getStringExtra("Msg"));

		// Type picks which stored list is shown: only 1 loads the don't-speak IDs, and any other
		// number leaves the list empty. A missing or non-numeric extra makes parseInt throw.
		mType = Integer.parseInt(getIntent().getStringExtra("Type"));
		
		// Preferences must be initialized with a context before any getter below reads them.
		MyPreferences.getInstance().init(this);

		mListView = getListView(); 
		// The header sits at list position 0, so adapter rows start at position 1.
		mListView.addHeaderView(mHeaderView);
		mListView.setVisibility(View.VISIBLE);

		displayDoNotSpeakList();
		registerListeners();
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		String[] cons = getSelectedContactList();

		// Checks each row whose item ID matches a stored ID; e.g. stored "12,40," with rows for
		// IDs 12 and 40 checks both. Blank entries, such as the one an empty string gives, are
		// skipped before parsing.
		for (int i = 0; i < mListView.getCount(); i++) 
		{
			long id = mListView.getItemIdAtPosition(i);
			for (int j = 0; j < cons.length; j++) 
			{
				if (cons[j].trim().length() > 0)
				{
					long selectedId = Long.parseLong(cons[j].trim());
					if (id == selectedId){
						mListView.setItemChecked(i, true);
						break;
					}
				}
			}

		}

	}	 
	 
	 /**
	  * Reloads the adapter from the current stored ID string; it runs on create, on resume and
	  * after removal, so the rows follow the preference.
	  */
	 private void displayDoNotSpeakList()
	 {
		 String consList = getSelectedContactsCommaDelimited();
		 ArrayList<ContactItem> contacts = getContacts(consList);
		 MyListAdapter myA = 
					new MyListAdapter(this,
					android.R.layout.simple_list_item_multiple_choice, contacts);
		 
		 setListAdapter(myA);
	 }

	/**
	 * Queries visible contacts sorted by localized name and keeps, in that order, those whose _ID
	 * equals one of the comma-separated IDs in cons; an empty cons gives an empty list.
	 */
	private ArrayList<ContactItem> getContacts(String cons)
	{
		ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();

		Uri uri = ContactsContract.Contacts.CONTENT_URI; 
		String[] projection = { 
				ContactsContract.Contacts.DISPLAY_NAME,ContactsContract.Contacts._ID}; 
		String selection = 
				ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'"; 
		String[] selectionArgs = null; 
		String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"; 
		Cursor cur = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder); 
		// Splitting "12,40," yields "12" and "40"; splitting an empty string yields one empty
		// entry, which the length test below skips.
		String[] selectedContacts = cons.split(",");
		
		while (cur.moveToNext()) 
		{
			int colIndex = cur.getColumnIndex(ContactsContract.Contacts._ID); 
			for (int i = 0; i < selectedContacts.length; i++) 
		    {
				long id = cur.getLong(colIndex); 
				if (selectedContacts[i].length() > 0 && id == Long.parseLong(selectedContacts[i]))
				{
					ContactItem item = new ContactItem();
					// Columns 0 and 1 follow the projection order: display name, then _ID.
					item.Name = cur.getString(0);
					item.ID = cur.getLong(1);
					contacts.add(item);
					// Stopping at the first match adds a contact once even if its ID is stored
					// twice.
					break;
				}
			}
		}
		cur.close();
		
		return contacts;
	}
	 /**
	  * Launches the system contact picker with request code 1, which onActivityResult checks.
	  */
	 private void pickContact() 
     {
           //if we want to pick a contact
           Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
           pickContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE); 
           startActivityForResult(pickContactIntent, 1);

     }



 /**
  * Only a successful pick under request code 1 is handled: it reads the picked row's _ID and
  * appends it plus a comma to the stored string, e.g. "12," becomes "12,40,". The list itself is
  * rebuilt in onResume, which runs after this callback.
  */
 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) 
 {
     if(requestCode == 1)         
     {      
           if (resultCode == RESULT_OK) 
           {      

                 //and here we have the data that we received after picking a contact
                 Uri contactUri = data.getData();

                 //we will use the name and the id
                 String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone._ID};

                 //the cursor that will have the data
                 Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);

                 cursor.moveToFirst();

                 int columnId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
                 long id = cursor.getLong(columnId);
                 cursor.close();
                 MyPreferences.getInstance().
                 		setDontSpeakContacts( MyPreferences.getInstance().getDontSpeakContacts() + String.valueOf(id) + ",");
           }      
     }       
}
	private void registerListeners()
	{
	     mAddButton.setOnClickListener(new View.OnClickListener() {
	    	 public void onClick(View view) 
	    	 {
				pickContact();
	    	 }} 
	    	   );

	     mRemoveButton.setOnClickListener(new View.OnClickListener() {
	    	   public void onClick(View view) 
	    	   {
	    		   // Builds the new stored string from the rows left unchecked, so checked rows
	    		   // are the ones dropped; e.g. row 12 checked and row 40 unchecked saves "40,".
	    		   String con= "";
	    		   for (int i = 0; i < mListView.getCount(); i++) 
	    		   {
	    			   if (mListView.isItemChecked(i) == false)
	    			   {
	    				   
							ContactItem conItem = (ContactItem)mListView.getItemAtPosition(i);
							// The header row carries no ContactItem, so getItemAtPosition returns
							// null for it.
							if (conItem != null){
		    				   con += String.valueOf( conItem.ID) + ",";
							}
	    			   }
	    		   }
	    		   MyPreferences.getInstance().
	    		   	setDontSpeakContacts(con);
	    		   
	    		   displayDoNotSpeakList();
	    	   }} 
	    			   );		
	}

	/**
	 * Returns the stored IDs split on commas for Type 1, otherwise an empty array, so the check
	 * loop in onCreate does nothing.
	 */
	private String[] getSelectedContactList()
	{
		String[] cons = new String[0];
		if (mType ==1)
		{
			cons =  MyPreferences.getInstance().
				getDontSpeakContacts().split(",");
		}
		return cons;
	}	
	private String getSelectedContactsCommaDelimited()
	{
		String cons = "";
		if (mType ==1)
		{
				cons =  MyPreferences.getInstance().
				getDontSpeakContacts(); 
		}
		return cons;
	}	

	/**
	 * Runs after returning from the contact picker, so a newly added ID shows up without
	 * restarting the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		displayDoNotSpeakList();
	}
	

/**
 * Inner, non-static adapter, so getView can use the activity's layout inflater; each row is the
 * platform multiple-choice item showing the contact's name.
 */
class MyListAdapter extends ArrayAdapter<ContactItem>
{
	public MyListAdapter(Context context, int textViewResourceId,
			List<ContactItem> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		ContactItem item = getItem(position);

		// Inflate only when no recycled row is offered; recycled rows are rebound below.
		if (row == null) {

			row = getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
		}

		TextView nameText = ((TextView) row
				.findViewById(android.R.id.text1));
		nameText.setText(item.Name); 
	    // The tag keeps the ContactItem with the row's text view.
	    nameText.setTag(item);



		return row;
	}
}
/**
 * One row's data: the display name shown and the contact _ID that is stored and compared.
 */
public class ContactItem
{
	public String Name;
	public long ID;
}	
}
