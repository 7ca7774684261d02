/*
 * Untitled search screen sized to the display width. onCreate registers this activity as the app
 * context, inflates the layout, widens the window and then binds the views. bindViews attaches a
 * SearchResultAdapter and a child-click listener to the result list, and text-change and
 * editor-action listeners to the input, which gets focus. Each helper receives this activity, and
 * the list and the input are each skipped if their view is absent.
 */
package com.qualenix.photomeasures;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.qualenix.photomeasures.lite.R;
import com.qualenix.utils.AppContextHolder;
import com.qualenix.utils.BackButtonHandlerLayout;
import com.qualenix.utils.ErrorReporter;

public class Search extends Activity
{
	private ExpandableListView resultList = null;
	private EditText searchInput;
	
	private ExpandableListView.OnChildClickListener childClickListener = new SearchChildClickListener(this);
	
	SearchResultAdapter adapter = null;
	
	private void bindViews()
	{
		BackButtonHandlerLayout rootView = (BackButtonHandlerLayout)findViewById(R.id.activity_root_view);
		rootView.activity = this;
		
		resultList = (ExpandableListView)findViewById(R.id.document_list_search);
		
		if(resultList != null)
		{
			// The adapter exists only when the result list was found.
			adapter = new SearchResultAdapter(this);
			resultList.setAdapter(adapter);
			resultList.setOnChildClickListener(childClickListener);
		}
		
		searchInput = (EditText)findViewById(R.id.document_search_input);
		
		if(searchInput != null)
		{
			String menuSearch = AppContextHolder.getString(R.string.kMenuSearch);
			searchInput.setHint(menuSearch + "...");
			
			searchInput.addTextChangedListener(new SearchTextWatcher(this));
			
			searchInput.setOnEditorActionListener(new SearchEditorActionListener(this));

			searchInput.requestFocus();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView; Android rejects window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppContextHolder.setContext(this);
		
		setContentView(R.layout.activity_search);
		
		resizeWindow();
		
		bindViews();
	}
	
	/**
	 * Needs adapter to be non-null, meaning bindViews found the list; expands group indexes 0
	 * through count-1.
	 */
	final void expandAllGroups()
	{
        int count = adapter.getGroupCount();
        int position = 0;
        
        while (position < count)
        {
        	if(resultList != null)
        	{
        		resultList.expandGroup(position);
        	}
        	
            position++;
        }
    }
	
	protected void resizeWindow()
	{
		// Any exception is reported and the window keeps its layout width.
		try
		{
			int width = AppContextHolder.getDisplay().getWidth();
			
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = width;
			
			getWindow().setAttributes(params);
		}
		catch(Exception exc)
		{
			ErrorReporter.report(exc);
		}
	}
}
