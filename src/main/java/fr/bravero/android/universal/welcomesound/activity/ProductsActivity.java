/*
 * Lists catalogue products from a content provider query, either as a list or as a gallery, and
 * streams a preview of the chosen product through the application's shared streaming player. Two
 * managed cursors from the same query back the two adapters. mCursor is also moved by the player
 * panel, by preview start and by product opening, so each reader positions it before reading. A
 * selection in either view records mLastSelectedPosition and refreshes the player panel, while a
 * click in the list starts or stops a preview and tracks the playing row's holder in playingView.
 * Opening a product or pressing back replaces content in the parent TabActivityGroup, and onPause
 * stops streaming and resets the row and player state.
 */
package fr.bravero.android.universal.welcomesound.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import fr.bravero.android.universal.welcomesound.R;
import fr.bravero.android.universal.welcomesound.WelcomeSoundApplication;
import fr.bravero.android.universal.welcomesound.provider.WelcomeSound;
import fr.bravero.android.universal.welcomesound.util.Logger;
import fr.bravero.android.universal.welcomesound.util.StreamingMediaPlayer;
import fr.bravero.android.universal.welcomesound.util.XitiCall;
import fr.bravero.android.universal.welcomesound.view.RemoteImageView;

import java.io.File;

/**
 * Both the list and the gallery report clicks and selections here, so each callback either works
 * for both or checks mLayoutType, as onItemClick does.
 */
public class ProductsActivity extends ListActivity implements AdapterView.OnItemClickListener,
			AdapterView.OnItemSelectedListener, View.OnKeyListener {
	/**
	 * Layout resource ids double as mode values: mLayoutType is compared against them and saved
	 * as-is in the instance state bundle.
	 */
	public static final int LAYOUT_GALLERY = R.layout.item_product_gallery;
	public static final int LAYOUT_LIST = R.layout.item_product_list;
	public static final int LAYOUT_PRODUCT = R.layout.screen_product;
	
	private static String TAG = "ProductsActivity";
	
	/**
	 * Column indices are resolved by name in onCreate, so the order here does not matter; "preuse"
	 * is read as the stream URL and "guid" names both the cached image file and the product
	 * opened.
	 */
	protected static final String[] PROJECTION = new String[] { "_id",
		"author", "title", "guid", "img", "preuse" };
	
	/**
	 * mCursor feeds the list adapter and is also moved by the player and product handlers;
	 * mCursorGallery is a separate query result, so the gallery adapter's position is not
	 * disturbed by them.
	 */
	private Cursor mCursor;
	private Cursor mCursorGallery;
	private Context mContext;
    protected int mLayoutType;
    private Gallery mGallery;
    private LinearLayout mGalleryPager;
    private LinearLayout mGalleryPanel;
    private ListView mListView;
    private ImageView mSwitcher;
    private ProductsAdapter mAdapterGallery;
    private ProductsAdapter mAdapterList;
    /**
     * Column indices come from mCursor but are applied to both cursors, which share the same
     * projection.
     */
    private int mAuthorColumnIndex;
    /**
     * Product images are cached here as <guid>.jpg.
     */
    private String mProductsCachePath;
    private LayoutInflater mInflater;
    private int mTitleColumnIndex;
    private int mImgColumnIndex;
    private int mGuidColumnIndex;
    private int mPreuseColumnIndex;
    private ProgressBar mProgressBar;
    
    /**
     * Holder of the list row whose preview is streaming, or null; since views are recycled it may
     * come to show another row, which bindView handles.
     */
    private ViewHolder playingView;

    /**
     * Row view references, stored as the view's tag by newView; playing tracks whether the row's
     * extrait button shows stop.
     */
    private static class ViewHolder {
        public TextView title;
        public TextView author;
        public RemoteImageView image;
        public ImageView select;
        public ImageView extrait;
        public ProgressBar progressBar;
        public boolean playing = false;
    }
    /**
     * Scale animation for the selected gallery item; fill-after keeps it scaled until the next
     * selection clears it.
     */
    private Animation grow = null;
    /**
     * Last animated gallery view, so its animation can be cancelled when another item is selected.
     */
    private View lastView = null;
    long mAutoscrollDelay = 7000;
    
    /**
     * Position last clicked or selected in either view, -1 for none; it is restored as the
     * selection on a layout switch, used as the row to stream, and cleared when a preview stops or
     * completes.
     */
    private int mLastSelectedPosition = -1;

    /**
     * The row the player shows, which the download panel opens; -1 means none.
     */
    private int mPlayerPosition = -1;
	
    /**
     * The constructor writes the outer mLayoutType, which setLayoutMode overwrites later in
     * onCreate; newView and bindView read that shared field rather than the layout passed here.
     */
    public class ProductsAdapter extends ResourceCursorAdapter {
        public ProductsAdapter(Context context, Cursor cursor, int layout) {
            super(context, layout, cursor);
            mLayoutType = layout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            final ViewHolder holder = (ViewHolder) view.getTag();
            
           String guid = cursor.getString(mGuidColumnIndex);
            String imageUrl = cursor.getString(mImgColumnIndex);
            
            // A recycled view can still hold the previous row's image, so it is reset before the
            // new local and remote URIs are set.
            holder.image.reset();
            holder.image.setLocalURI(mProductsCachePath + File.separator + guid + ".jpg");
            holder.image.setRemoteURI(imageUrl);
            
            // The image is a square 5/8 of the gallery height, e.g. a 320 px tall gallery gives
            // 200 px; before layout the height is 0 and the size set by the layout is kept.
            int imageWidth = mGallery.getHeight()*5/8;
            
            if(imageWidth > 0) {
	            holder.image.setMaxHeight(imageWidth);
	            holder.image.setMaxWidth(imageWidth);
	            holder.image.setMinimumHeight(imageWidth);
	            holder.image.setMinimumWidth(imageWidth);
            }
        	        
            holder.image.setDefaultResource(R.drawable.ph_list);
            holder.image.loadImage();
                        
            // Only list rows get text, playing state and a select button; gallery items show the
            // image alone.
            if (mLayoutType == LAYOUT_LIST) {
                holder.title.setText(cursor.getString(mTitleColumnIndex));
                holder.author.setText(cursor.getString(mAuthorColumnIndex));
                

                
            	// The list adapter is bound to mCursor, so its position is the row being bound
            	// here; a match marks the row the user last picked as playing again after a
            	// rebind, while a preview streams.
            	if(mLastSelectedPosition == mCursor.getPosition()
            			&& ((WelcomeSoundApplication)getApplication()).getStreamingMediaPlayer() != null){
                	holder.playing = true;
                	// A different holder still marked playing is reset to idle and the stream
                	// stopped before this row takes over.
                	if(playingView != null && !holder.equals(playingView)) {
                		playingView.extrait.setImageResource(R.drawable.btn_extrait);
                        playingView.playing = false;
                        playingView.progressBar.setProgress(0);
                        playingView.progressBar.setSecondaryProgress(0);
                        playingView.progressBar.setVisibility(View.GONE);
                        ((WelcomeSoundApplication)getApplication()).stopStreaming();
                	}
                	
                	playingView = holder;
                	
                	holder.extrait.setImageResource(R.drawable.btn_stop1);
                    holder.progressBar.setVisibility(View.VISIBLE);
                	
                    // The player is fetched again after the possible stopStreaming above, and
                    // listeners are attached only if one still exists.
                    StreamingMediaPlayer mp = ((WelcomeSoundApplication)getApplication()).getStreamingMediaPlayer();
                	
                	if(mp != null) {
                		// Listeners are attached again so progress reaches this holder and not the
                		// one bound before; progress 0.3 gives 30 primary and 60 secondary, 0.6
                		// gives 60 and a capped 100.
                		mp.setOnProgressChangeListener(new StreamingMediaPlayer.OnProgressChangeListener() {							
        					@Override
        					public void onProgress(StreamingMediaPlayer streamingMediaPlayer, float progress) {
        				   		if(progress > 1) {
        				   			// Progress values above 1 are ignored
        				   		} else {
        				   			int p = (int)(progress*100);
        				   			Logger.i(TAG, "STREAM2: Progress: "+progress);
                                    holder.progressBar.setIndeterminate(false);
        				   			holder.progressBar.setProgress(p);
        				   			holder.progressBar.setSecondaryProgress(Math.min(100, p*2));
        				   		}
        					}
        				});
        				
        				// On completion this row goes idle and the shared selection is cleared, so
        				// later rebinds no longer mark it.
        				mp.setOnCompletionListener(new StreamingMediaPlayer.OnCompletionListener() {	
        					@Override
        					public void onCompletion() {
        						holder.playing = false;
        				        holder.extrait.setImageResource(R.drawable.btn_extrait);
        				        holder.progressBar.setProgress(0);
        				        holder.progressBar.setSecondaryProgress(0);
        				        holder.progressBar.setVisibility(View.GONE);
                                ((WelcomeSoundApplication)getApplication()).stopStreaming();
                                playingView = null;
                                mLastSelectedPosition = -1;
        					}
        				});
                	}
                	
                }else {
                	// Other rows show idle controls, clearing any playing state a recycled view
                	// carried over.
                	holder.playing = false;
			        holder.extrait.setImageResource(R.drawable.btn_extrait);
			        holder.progressBar.setProgress(0);
			        holder.progressBar.setSecondaryProgress(0);
			        holder.progressBar.setVisibility(View.GONE);
			        // Only the playing row's own holder, now showing another row, lets it go.
			        if(holder.equals(playingView)) {
			        	playingView = null;
			        }
                }
                
            	// The guid is captured now because the cursor moves on after binding.
            	final String selectedGuid = cursor.getString(mGuidColumnIndex);
                holder.select.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					openProductActivity(selectedGuid);
    				}
                });
                            	
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates using the shared mLayoutType, not the layout the adapter was built with.
            View view = mInflater.inflate(mLayoutType, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.author = (TextView) view.findViewById(R.id.author);
            holder.image = (RemoteImageView) view.findViewById(R.id.image);
            holder.select = (ImageView) view.findViewById(R.id.select);
            holder.extrait = (ImageView) view.findViewById(R.id.extrait);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            if (mLayoutType == LAYOUT_LIST) {
            	// List images ask for sample size 3; gallery images keep the view's default.
            	holder.image.setSampleSize(3);
            }

            // bindView, onItemClick and the completion listener all read the holder back from this
            // tag.
            view.setTag(holder);
            return view;
        }
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.screen_products);

		// Layout defaults to the list; a saved layout id is restored when the activity is
		// recreated.
		int defaultLayout = LAYOUT_LIST;
		if (savedInstanceState != null) {
			defaultLayout = savedInstanceState.getInt("layout", LAYOUT_LIST);
		}
		
		Intent intent = getIntent();
		// getCursor queries intent.getData(), so the products URI must be filled in before the
		// cursors are made.
		if (intent.getData() == null) {
			intent.setData(getDataUri());
		}
		
		mContext = getApplicationContext();
		// Two separate queries, so each adapter has its own cursor position.
		mCursorGallery = getCursor();
		mCursor = getCursor();
		
		// Image files live in a products folder under the app cache directory.
		mProductsCachePath = mContext.getCacheDir() + File.separator + "products";

		mInflater = (LayoutInflater) mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		// Loaded once and reused for every gallery selection.
		grow = AnimationUtils.loadAnimation(this, R.anim.scale_selected);
	    grow.setFillAfter(true);

		mAuthorColumnIndex = mCursor.getColumnIndex("author");
		mTitleColumnIndex = mCursor.getColumnIndex("title");
		mImgColumnIndex = mCursor.getColumnIndex("img");
		mGuidColumnIndex = mCursor.getColumnIndex("guid");
		mPreuseColumnIndex = mCursor.getColumnIndex("preuse");
		mProgressBar = (ProgressBar)findViewById(R.id.player_progress);
		
		mListView = getListView();
		mGalleryPanel = (LinearLayout)findViewById(R.id.galleryPanel);
		mGalleryPager = (LinearLayout)findViewById(R.id.galleryPager);
		mGallery = (Gallery) findViewById(R.id.gallery);
		mSwitcher = (ImageView) findViewById(R.id.switcher);
		mSwitcher.setVisibility(View.VISIBLE);
		long categoryId = intent.getLongExtra("category_id", -1);
		mAdapterList = new ProductsAdapter(
				getApplicationContext(), mCursor, LAYOUT_LIST);
		mAdapterGallery = new ProductsAdapter(
				getApplicationContext(), mCursorGallery, LAYOUT_GALLERY);
		
		setListAdapter(mAdapterList);

		mGallery.setAdapter(mAdapterGallery);
		// Adds pager dots for the gallery items, counted once here.
		setPager(mAdapterGallery);
		
		// Called only after both adapters and all views exist, since it touches the list, gallery
		// panel and switcher.
		setLayoutMode(defaultLayout);

		mListView.setOnItemClickListener(this);
		mListView.setOnItemSelectedListener(this);

		mGallery.setOnItemClickListener(this);
		mGallery.setOnItemSelectedListener(this);

		// May preselect a product in the gallery from the intent.
		handleSearch();
		
		setupPlayer();
		setupSwitcher();
		
		// If the layout has no downloadPanel, findViewById returns null and the call throws; the
		// catch then wires btn_download to the same action.
		try {
			findViewById(R.id.downloadPanel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openProductActivity();
				}
			});
		} catch (Exception e) {
			findViewById(R.id.btn_download).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openProductActivity();
				}
			});
		}
		
		// Defaults to "Top" and becomes the category name only when the category query returns
		// exactly one row.
		String title = "Top";

		if(categoryId != -1) {
			Cursor c  = getContentResolver().query(Uri.withAppendedPath(WelcomeSound.Categories.CONTENT_URI, categoryId + ""), new String[]{"_id", "name"}, null, null, null);
			if(c.getCount() == 1) {
				c.moveToFirst();
				title = c.getString(c.getColumnIndex("name"));
				((TextView)findViewById(R.id.titleHeader)).setText(title);
			}
			c.close();
		}
       
    	// The tracking call receives the URI-encoded title.
    	XitiCall xt = new XitiCall("Catalogue::Categorie::"+Uri.encode(title));
		xt.start();
		
		ImageView btnInfo = (ImageView)findViewById(R.id.btn_info);
		// The info button appears only when the title ends with "Top", e.g. with no category or a
		// category whose name ends that way.
		if(btnInfo != null && title.endsWith("Top")) {
			btnInfo.setVisibility(View.VISIBLE);
			btnInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ProductsActivity.this, InfosActivity.class);
					ProductsActivity.this.startActivity(i);
				}
			});
		}
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the layout resource id, read back in onCreate under the same key.
        outState.putInt("layout", mLayoutType);
        super.onSaveInstanceState(outState);
    }
	
	protected void setLayoutMode(int mode) {
		Logger.i(TAG, "setLayoutMode("+mode+")");
		// The image cache is cleared on every switch, including the first call from onCreate.
		RemoteImageView.clearCache();
		
		mLayoutType = mode;
		// Each branch restores the last selection in the view being shown; any other value still
		// sets mLayoutType but leaves visibility unchanged.
		switch (mode) {
			case LAYOUT_GALLERY:
				mGalleryPanel.setVisibility(View.VISIBLE);
				if(mLastSelectedPosition != -1) {
					mGallery.setSelection(mLastSelectedPosition);
				}
				mListView.setVisibility(View.GONE);
				mSwitcher.setImageResource(R.drawable.layout_switcher_list);
				break;
			case LAYOUT_LIST:
				if(mLastSelectedPosition != -1) {
					mListView.setSelection(mLastSelectedPosition);
				}
				mListView.setVisibility(View.VISIBLE);
				mGalleryPanel.setVisibility(View.GONE);
				mSwitcher.setImageResource(R.drawable.layout_switcher_gallery);
				break;
		}
		mSwitcher.setVisibility(View.VISIBLE);
   }
	
	/**
	 * Filters by category when the extra is present, e.g. 5 gives "category=5"; sorting by title
	 * keeps positions the same in both cursors.
	 */
	protected Cursor getCursor() {
		Intent intent = getIntent();
		String where = null;
		long idcategory = intent.getLongExtra("category_id", -1);
		if(idcategory !=-1){
			where = "category="+ idcategory;
		} 
	    return managedQuery(intent.getData(),
	        		PROJECTION, where, null, "title ASC");
	} 
	
	/**
	 * -1 means no product was preselected.
	 */
	protected long getPreselectedId() {
		Intent intent = getIntent();
	    return intent.getLongExtra("preselected_id", -1);
	} 

	public void handleSearch() {
		long idPreselectedProduct = getPreselectedId();
	    if (idPreselectedProduct != -1) {
	    	int idColumn = mCursor.getColumnIndex("_id");
	        // Scans for the preselected product and selects it in the gallery only. On a match,
	        // mCursor is left on that row; an empty cursor has none.
	        if (mCursor.moveToFirst()) {
		        do {
		            if (mCursor.getLong(idColumn) == idPreselectedProduct) {
		            	mGallery.setSelection(mCursor.getPosition());
		            	break;
		            }
		        } while (mCursor.moveToNext());
	        }
        }
	}
	
	/**
	 * Default data URI, used when the launching intent carries none; subclasses may override it.
	 */
	protected Uri getDataUri() {
		return WelcomeSound.Products.CONTENT_URI;
	}
	
	
	protected void setupSwitcher() {
		// Each tap toggles between the two modes.
		mSwitcher.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setLayoutMode(mLayoutType == LAYOUT_GALLERY ? LAYOUT_LIST : LAYOUT_GALLERY);
			}
		});
	}
	
	/**
	 * Play streams the last selected row using the panel's progress bar and swaps to the stop
	 * button; stop resets the panel and ends streaming, and is also clicked from onPause and on
	 * completion.
	 */
	public void setupPlayer() {
		findViewById(R.id.player_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSelectedItem();
				findViewById(R.id.player_play).setVisibility(View.INVISIBLE);
				findViewById(R.id.player_stop).setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
			}
		});
		
		findViewById(R.id.player_stop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.player_stop).setVisibility(View.INVISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				findViewById(R.id.player_play).setVisibility(View.VISIBLE);
				mProgressBar.setProgress(0);
                mProgressBar.setSecondaryProgress(0);
                ((WelcomeSoundApplication)getApplication()).stopStreaming();
			}
		});
	}
		
	/**
	 * Position -1 shows dashes; the position is kept for the download panel to open.
	 */
	public void updatePlayer(int position) {
		String title = "-";
		String author = "-";
		mPlayerPosition = position;
		if(position != -1) {
			// This repositions the shared mCursor.
			mCursor.moveToPosition(position);
			author = mCursor.getString(mAuthorColumnIndex);
			title = mCursor.getString(mTitleColumnIndex);
		}
		setPlayerText(R.id.player_author, author);
		setPlayerText(R.id.player_title, title);
	}
	
	
	/**
	 * Layouts without the given view are skipped.
	 */
	private void setPlayerText(int resId, String text) {
		TextView title = (TextView)findViewById(resId);
		if(title != null) {
			title.setText(text);
		}
	}

	/**
	 * Adds one pager dot per item only when there are at most 10; with more, none are added and
	 * onItemSelected finds no dot to highlight.
	 */
	private void setPager(BaseAdapter adapt) {
		if(adapt.getCount() > 10)
			return;
		for(int i = 0;i< adapt.getCount();i++) {
			View v = mInflater.inflate(R.layout.item_pager, mGalleryPager, false);
			
			mGalleryPager.addView(v);
		}
		
	}
	
	/**
	 * The row streamed is mLastSelectedPosition, not pos; listItem is either a list row or the
	 * player's stop button.
	 */
	public void playSelectedItem(final ProgressBar progressBar, final View listItem, int pos, long id) {
		final int position = mLastSelectedPosition;
		
		if(position != -1) {
			Logger.i(TAG, "STREAM: Streaming requested");
			// This moves the shared mCursor.
			mCursor.moveToPosition(position);
			// Progress is indeterminate until the first progress callback arrives.
			progressBar.setProgress(1);
			progressBar.setIndeterminate(true);
			String urlToStream = mCursor.getString(mPreuseColumnIndex);
			
			StreamingMediaPlayer mp = ((WelcomeSoundApplication)getApplication()).startStreaming(urlToStream);
			mp.setOnProgressChangeListener(new StreamingMediaPlayer.OnProgressChangeListener() {							
				@Override
				public void onProgress(StreamingMediaPlayer streamingMediaPlayer, float progress) {
			   		if(progress > 1) {
			   			// Progress values above 1 are ignored
			   		} else {
			   			int p = (int)(progress*100);
			   			Logger.i(TAG, "STREAM: Progress: "+progress);
			   			progressBar.setIndeterminate(false);
			   			progressBar.setProgress(p);
			   			progressBar.setSecondaryProgress(Math.min(100, p*2));
			   		}
				}
			});
			mp.setOnCompletionListener(new StreamingMediaPlayer.OnCompletionListener() {	
				@Override
				public void onCompletion() {
					ViewHolder h = (ViewHolder)listItem.getTag();
					// Played from the player, listItem is its stop button, whose click resets it.
					if (h == null) {
						listItem.performClick();
						return;
					}
					// A list row goes idle and the shared selection is cleared so no rebind marks
					// it playing again.
					h.playing = false;
			        h.extrait.setImageResource(R.drawable.btn_extrait);
			        h.progressBar.setProgress(0);
			        h.progressBar.setSecondaryProgress(0);
			        h.progressBar.setVisibility(View.GONE);
                    ((WelcomeSoundApplication)getApplication()).stopStreaming();
                    playingView = null;
                    mLastSelectedPosition = -1;
				}
			});
		}
	}
	
	/**
	 * Player panel path: passing the stop button as listItem means its null tag leads completion
	 * to click it.
	 */
	public void playSelectedItem(final ProgressBar progressBar, final View btnStop) {
		playSelectedItem(progressBar, btnStop, 0, 0);
	}
	
	public void playSelectedItem() {
		playSelectedItem(mProgressBar, findViewById(R.id.player_stop));
	}
	
	private void openProductActivity() {
		// Opens the product the player shows. The list adapter moves mCursor while it binds rows,
		// so that row is sought again.
		if (mCursor.moveToPosition(mPlayerPosition)) {
			String selectedGuid = mCursor.getString(mGuidColumnIndex);
			openProductActivity(selectedGuid);
		}
	}

	/**
	 * The parent must be a TabActivityGroup; content is keyed "product/<guid>" and the category id
	 * is passed on with the guid.
	 */
	private void openProductActivity(String selectedGuid) {
		Log.i(TAG,"product "+selectedGuid);
		Intent i1 = new Intent(getApplicationContext(), ProductActivity.class);
		i1.putExtra("tone_guid", selectedGuid);
		i1.putExtra("category_id", getIntent().getLongExtra("category_id", -1));
		((TabActivityGroup)getParent()).replaceContentView("product/" + selectedGuid, i1);
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		// Returns false for every key.
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.i(TAG, "onKeydown : "+keyCode);
		boolean consumed = false;
		switch (keyCode) {
			// Back swaps the tab content to the categories screen instead of finishing; search is
			// swallowed, and other keys return false without calling super.
			case KeyEvent.KEYCODE_BACK:
			{
				Intent i = new Intent(this, CategoriesActivity.class);
				((TabActivityGroup)getParent()).replaceContentView("categories", i);				 
				consumed = true;
				break;
			}
			case KeyEvent.KEYCODE_SEARCH:
			{
				consumed = true;
				break;
			}
		}
		return consumed;
	}
	
	protected void onPause() {
		super.onPause();
		((WelcomeSoundApplication)getApplication()).stopStreaming();
		// The stopped preview's row and the player show it stopped when the screen comes back.
		if (playingView != null) {
			playingView.playing = false;
			playingView.extrait.setImageResource(R.drawable.btn_extrait);
			playingView.progressBar.setVisibility(View.GONE);
		}
        playingView = null;
		// Clicking stop also resets the player panel's buttons and progress.
		findViewById(R.id.player_stop).performClick();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Both views land here; the player panel is updated for the clicked row either way.
		mLastSelectedPosition = position;
		updatePlayer(position);
		// Only list clicks toggle a preview, e.g. clicking row 3 while row 1 plays resets row 1,
		// stops its stream and starts row 3, and clicking row 3 again stops it.
		if(mLayoutType == LAYOUT_LIST) {
			ViewHolder holder = (ViewHolder) v.getTag();
	        
	        
			if(!holder.playing) {
	    		holder.playing = true;
	    		
	    		if(playingView != null && !holder.equals(playingView)) {
	    			playingView.extrait.setImageResource(R.drawable.btn_extrait);
	    			playingView.playing = false;
	    			playingView.progressBar.setProgress(0);
	    			playingView.progressBar.setSecondaryProgress(0);
	    			playingView.progressBar.setVisibility(View.GONE);
                    ((WelcomeSoundApplication)getApplication()).stopStreaming();
	    		}
	    		
	    		playingView = holder;
	    		holder.extrait.setImageResource(R.drawable.btn_stop1);
	    		
	    		holder.progressBar.setVisibility(View.VISIBLE);
	    		playSelectedItem(holder.progressBar, v, position, id);
	    	} else {
	    		holder.playing = false;
		        holder.extrait.setImageResource(R.drawable.btn_extrait);
		        holder.progressBar.setProgress(0);
		        holder.progressBar.setSecondaryProgress(0);
		        holder.progressBar.setVisibility(View.GONE);
                ((WelcomeSoundApplication)getApplication()).stopStreaming();
		        playingView = null;
                mLastSelectedPosition = -1;
	    	}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		// All dots are cleared first so only the dot for the new position is highlighted.
		for(int i = 0;i<mGalleryPager.getChildCount();i++) {
			mGalleryPager.getChildAt(i).setSelected(false);
		}
		mLastSelectedPosition = position;
		if(mGalleryPager.getChildAt(position) !=null)
		mGalleryPager.getChildAt(position).setSelected(true);
		updatePlayer(position);
		// The previous view may have no animation, and such failures are ignored here and when
		// starting the animation.
		try {
            if (lastView != null) {
                lastView.getAnimation ().cancel();
                lastView.clearAnimation();
            }
        } catch (Exception ignore) {}
		
        try{
			v.startAnimation(grow);
		} catch (Exception ignore) {}
		lastView = v;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// With position -1 the player shows dashes and the download panel opens nothing.
		updatePlayer(-1);
	}

}
