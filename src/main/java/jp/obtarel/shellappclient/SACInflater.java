/*
 * Reads a layout XML resource into SACLayout and SACSound models, then builds Android views from
 * those models. initialize must run first: it walks the parser with a stack of element ids and
 * accepts each element only under its expected parent, passing the screen size to every model it
 * creates. inflateWebView, inflateHeader and inflateFooter then read mLayout to build positioned
 * views. Header and footer buttons are built by inflateButton, which sets up press images, a sound
 * effect and a link held in the view tag. getLayout and getSound expose what was parsed.
 */
package jp.obtarel.shellappclient;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;

import jp.obtarel.shellappclient.local.Config;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMLレイアウト解釈クラス
 */
public class SACInflater {

	// SAC タグ
	public final static String SHELLAPP_TAG = "shellapp";

	/**
	 * UNKNOWN marks an element that is skipped along with everything nested in it; NONE sits at
	 * the bottom of the stack and means no element is open yet.
	 */
	private static final int UNKNOWN   = -1;
	private static final int NONE      = 0;

	/**
	 * initialize compares the open parent's id with the child's id to decide whether the child is
	 * accepted.
	 */
	private static final int SHELLAPP  = 1;
	private static final int LAYOUT    = 2;
	private static final int WEBVIEW   = 3;
	private static final int FOOTER    = 4;
	private static final int HEADER    = 5;
	private static final int BUTTON    = 6;
	
	private static final int SOUND       = 8;
	private static final int MUSIC       = 9;
	private static final int SOUNDEFFECT = 10;

	/**
	 * A name missing from this map is treated as UNKNOWN by initialize; the map is filled once in
	 * the static block and only read afterwards.
	 */
	private static final HashMap<String, Integer> sTagIdMap = new HashMap<String, Integer>();
	
	// layoutResource.xml からの読み込みデータを格納する構造体
	private final Context mContext;
	/**
	 * Set when a layout element opens directly under shellapp, and stays null if there is none; a
	 * second such element replaces the first.
	 */
	private SACLayout mLayout  = null;
	/**
	 * Set when a sound element opens, whether under shellapp or under layout.
	 */
	private SACSound  sound    = null;

	static {
		sTagIdMap.put(SHELLAPP_TAG, SHELLAPP);
		sTagIdMap.put(SACLayout.LAYOUT_TAG, LAYOUT);
		sTagIdMap.put("webview", WEBVIEW);

		sTagIdMap.put("header", HEADER);
		sTagIdMap.put("footer", FOOTER);
		sTagIdMap.put("button", BUTTON);
		
		sTagIdMap.put("sound", SOUND);
		sTagIdMap.put("music", MUSIC);
		sTagIdMap.put("soundeffect", SOUNDEFFECT);
	}
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public SACInflater(Context context) {
		mContext  = context;
	}

	/**
	 * 初期化
	 * @param id xmlファイルリソースID
	 * @throws XmlPullParserException パース例外
	 * @throws IOException IO例外
	 */
	public void initialize(int id)
			throws XmlPullParserException, IOException {

		// Tagパース用変数
		HashMap<String, String> attrs = new HashMap<String, String>();
		// Holds one entry per open element, so each end tag pops exactly the entry its own start
		// tag pushed.
		Stack<Integer> stacks = new Stack<Integer>();
		stacks.push(NONE);

		// スクリーン情報
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenWidth  = display.getWidth();
		// The usable height leaves out a strip of 25 dp, rounded up: at density 1.5 that is
		// ceil(37.5) = 38 pixels, so a display 1280 pixels high gives 1242.
		int screenHeight = display.getHeight() - (int) Math.ceil(25 * mContext.getResources().getDisplayMetrics().density);

		int openTagId = NONE;
		int tagID   = NONE;

		String tagName = "";

		// パースループ
		XmlResourceParser xml = mContext.getResources().getXml(id);
		xml.next();
		int eventType = xml.getEventType();

		// These hold the header and footer opened most recently, so each button element is added
		// to the header or footer that encloses it.
		SACHeader header = null;
		SACFooter footer = null;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {

			// 開始
			if (eventType == XmlPullParser.START_DOCUMENT) {
			// 開始タグ
			} else if (eventType == XmlPullParser.START_TAG) {

				tagName = xml.getName();
				tagID  = sTagIdMap.get(tagName) != null ? sTagIdMap.get(tagName) : UNKNOWN;

				// タグ属性の格納
				openTagId = stacks.peek();
				// The same map is cleared and refilled for every start tag and handed to model
				// constructors and sound methods. Attributes are read only when both the parent
				// and the element are known, so skipped elements leave the map empty.
				attrs.clear();
				if (openTagId != UNKNOWN && tagID != UNKNOWN) {
					for (int i = 0; i < xml.getAttributeCount(); i++) {
						attrs.put(xml.getAttributeName(i), xml.getAttributeValue(i));
					}
				}
				// Each branch accepts only specific children of the open parent. The default
				// branch makes every child of UNKNOWN, button, webview, music or soundeffect
				// UNKNOWN as well. Example: shellapp > layout > header > button is accepted, but a
				// button placed directly in layout is skipped.
				switch (openTagId) {
				case NONE:
					if (tagID == SHELLAPP) {
						stacks.push(tagID);
					} else {
						stacks.push(UNKNOWN);
					}
					break;
				case SHELLAPP:
					if (tagID == LAYOUT) {
						stacks.push(tagID);
						// The model starts empty and is filled by the webview, header and footer
						// elements as they arrive.
						mLayout = new SACLayout();
					} else if (tagID == SOUND) {
						stacks.push(tagID);
						sound   = SACSound.getInstance(mContext);
					} else {
						stacks.push(UNKNOWN);
					}
					break;
				case SOUND:
					if (tagID == MUSIC || tagID == SOUNDEFFECT) {
						switch (tagID) {
						case MUSIC:
							// sound is non-null here, because a SOUND entry is pushed only after
							// sound has been assigned.
							sound.addMusic(attrs);
							stacks.push(tagID);
							break;
						case SOUNDEFFECT:
							sound.addSoundeffect(attrs);
							stacks.push(tagID);
							break;
						}
					} else {
						stacks.push(UNKNOWN);
					}
					break;
				case LAYOUT:
					if (tagID == WEBVIEW || tagID == HEADER || tagID == FOOTER || tagID == SOUND) {
						switch (tagID) {
						case WEBVIEW:
							mLayout.webview = new SACWebView(attrs, screenWidth, screenHeight);
							stacks.push(tagID);
							break;
						case HEADER:
							header = new SACHeader(attrs, screenWidth, screenHeight);
							mLayout.headers.add(header);
							stacks.push(tagID);
							break;
						case FOOTER:
							footer = new SACFooter(attrs, screenWidth, screenHeight);
							mLayout.footers.add(footer);
							stacks.push(tagID);
							break;
						// A sound element inside layout is read like one directly under shellapp, into
						// the shared SACSound instance.
						case SOUND:
							stacks.push(tagID);
							sound   = SACSound.getInstance(mContext);
							break;
						}
					} else {
						stacks.push(UNKNOWN);
					}
					break;
				case HEADER:
					if (tagID == BUTTON) {
						header.buttons.add(new SACButton(attrs, screenWidth, screenHeight));
						stacks.push(tagID);
					} else {
						stacks.push(UNKNOWN);
					}
					break;
				case FOOTER:
					if (tagID == BUTTON) {
						footer.buttons.add(new SACButton(attrs, screenWidth, screenHeight));
						stacks.push(tagID);
					} else {
						stacks.push(UNKNOWN);
					}
					break;
				default:
					stacks.push(UNKNOWN);
					break;
				}
			// 終了タグ
			} else if (eventType == XmlPullParser.END_TAG) {
				// Every end tag pops one entry, but only accepted elements are checked against the
				// closing name, so skipped subtrees are never checked.
				openTagId = stacks.pop();
				if (openTagId != UNKNOWN) {
					tagName = xml.getName();
					tagID  = sTagIdMap.get(tagName) != null ? sTagIdMap.get(tagName) : UNKNOWN;
					
					if (openTagId != tagID) {
						throw new IllegalStateException("Tag inconsistent: " + tagName);
					}
				}
			}
			eventType = xml.next();
		}
		xml.close();
	}

	/**
	 * WebView生成
	 * @param activity WebViewが属するActivity
	 * @return RalnevanWebView
	 */
	public RalnevanWebView inflateWebView(Activity activity) {
		// Returns null when initialize saw no layout or no webview element, so callers must check
		// the result.
		RalnevanWebView view = null;
		if (mLayout != null && mLayout.webview != null) {
			view = new RalnevanWebView(activity);
			view.setScalesToFit(mLayout.webview.scalesToFit);
			// The view fills its parent, shrunk by the four margins taken from the webview model.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
										 										 FrameLayout.LayoutParams.FILL_PARENT);
			layoutParams.gravity = Gravity.TOP;
			layoutParams.leftMargin   = mLayout.webview.left;
			layoutParams.topMargin    = mLayout.webview.top;
			layoutParams.rightMargin  = mLayout.webview.right;
			layoutParams.bottomMargin = mLayout.webview.bottom;
			view.setLayoutParams(layoutParams);
		}
		return view;
	}

	/**
	 * header生成
	 * @param name layoutResource.xmlで指定がされたヘッダ名
	 * @return Headerの大きさにレイアウトされた背景とボタンを持つViewGroup
	 */
	public FrameLayout inflateHeader(String name) {

		ImageButton button;
		int res       = -1;
		int width     = 0;
		int height    = 0;
		int maxRight  = 0;
		int maxBottom = 0;

		FrameLayout container = null;
		SACHeader header = null;

		// Requires initialize to have set mLayout and needs a non-null name. The first header
		// whose name matches is used; with no match the method returns null.
		for (SACHeader h : mLayout.headers) {
			if (name.equals(h.name)) {
				header = h;
				break;
			}
		}

		if (header != null) {
			FrameLayout bg  = new FrameLayout(mContext);
			int w = header.width;
			int h = header.height;
			
			// The background sits at the outer frame's origin; only the outer frame takes the
			// header's offset.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			bg.setLayoutParams(lp);
			// Consumes every touch on the background so it does not reach views beneath the
			// header. Buttons are added to the container later and so sit above the background.
			bg.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}				
			});
			
			// The background names a drawable resource that is looked up by name; a lookup that
			// throws is printed and skipped.
			if (!TextUtils.isEmpty(header.background)) {
				try {
					res = mContext.getResources()
								.getIdentifier(header.background, "drawable", mContext.getPackageName());
					bg.setBackgroundResource(res);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			width  = w;
			height = h;
			// The container grows to the farthest button edge. Example: a 640x100 header with one
			// button at left 600, width 80, top 30, height 60 gives a 680x100 container.
			for (SACButton b : header.buttons) {
				if (maxRight  <= b.left + b.width)  maxRight  = b.left + b.width;
				if (maxBottom <= b.top  + b.height) maxBottom = b.top + b.height;
			}
			if (width  < maxRight)  width  = maxRight;
			if (height < maxBottom) height = maxBottom;

			container = new FrameLayout(mContext);
			lp = new FrameLayout.LayoutParams(width, height);
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			// Only the container carries the header's position; buttons are placed relative to the
			// container.
			lp.topMargin  = header.top;
			lp.leftMargin = header.left;
			container.setLayoutParams(lp);
			container.addView(bg);

			for (SACButton b : header.buttons) {
				// A button whose normal image cannot be resolved comes back null and is left out.
				button = inflateButton(b, Gravity.TOP);
				if (button != null) {
					container.addView(button);
				}
			}
		}
		return container;
	}

	/**
	 * footer生成
	 * @param name layoutResource.xmlで指定がされたフッタ名
	 * @return Footerの大きさにレイアウトされた背景とボタンを持つViewGroup
	 */
	public FrameLayout inflateFooter(String name) {

		ImageButton button;
		int res       = -1;
		int width     = 0;
		int height    = 0;
		int maxRight  = 0;
		int maxBottom = 0;

		FrameLayout container = null;
		SACFooter footer = null;

		// Same lookup rules as inflateHeader: mLayout must be set, name non-null, the first match
		// wins, and no match returns null.
		for (SACFooter f : mLayout.footers) {
			if (name.equals(f.name)) {
				footer = f;
				break;
			}
		}

		if (footer != null) {
			FrameLayout bg  = new FrameLayout(mContext);
			int w = footer.width;
			int h = footer.height;
			
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
			// Footer pieces anchor to the bottom-left, so vertical offsets count upward from the
			// bottom edge.
			lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
			bg.setLayoutParams(lp);
			bg.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}				
			});
			
			if (!TextUtils.isEmpty(footer.background)) {
				try {
					res = mContext.getResources()
								.getIdentifier(footer.background, "drawable", mContext.getPackageName());
					
					bg.setBackgroundResource(res);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			width  = w;
			height = h;
			for (SACButton b : footer.buttons) {
				if (maxRight  <= b.left + b.width)  maxRight  = b.left + b.width;
				// The footer's extent uses each button's bottom offset plus its height, because
				// buttons here are bottom-anchored. Example: bottom 10 and height 90 against a
				// footer 80 high gives a height of 100.
				if (maxBottom <= b.bottom + b.height) maxBottom = b.bottom + b.height;
			}
			if (width  < maxRight)  width  = maxRight;
			if (height < maxBottom) height = maxBottom;

			container = new FrameLayout(mContext);
			lp = new FrameLayout.LayoutParams(width, height);
			lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
			lp.bottomMargin = footer.bottom;
			lp.leftMargin   = footer.left;
			container.setLayoutParams(lp);
			container.addView(bg);

			for (SACButton b : footer.buttons) {
				button = inflateButton(b, Gravity.BOTTOM);
				if (button != null) {
					container.addView(button);
				}
			}
		}
		return container;
	}

	/**
	 * 指定されたボタン属性から
	 * ボタンを生成する
	 * @param b        ボタン属性
	 * @param gravity  重力
	 * @return デフォルト動作を持った有効なボタン
	 */
	private ImageButton inflateButton(SACButton b, int gravity) {
		
		int normalImage = -1, pressedImage;
		final String soundEffectName = b.soundeffect;

		ImageButton button;
		button = new ImageButton(mContext);

		FrameLayout.LayoutParams lp =
			new FrameLayout.LayoutParams(b.width, b.height);
		// With TOP gravity the top margin positions the button, and with BOTTOM gravity the bottom
		// margin does. Both margins are set, so the same code serves headers and footers.
		lp.gravity = gravity | Gravity.LEFT;
		lp.topMargin  = b.top;
		lp.leftMargin = b.left;
		lp.bottomMargin = b.bottom;

		// "prod_service" always uses href. Any other server type prefers hrefSandbox and falls
		// back to href when hrefSandbox is null.
		if (Config.getServerType()
				  .equals("prod_service")) {
			button.setTag(b.href);
		} else if (Config.getServerType()
						 .equals("prod_sandbox")) {
			if (null != b.hrefSandbox) {
				button.setTag(b.hrefSandbox);
			} else {
				button.setTag(b.href);
			}
		} else {
			if (null != b.hrefSandbox) {
				button.setTag(b.hrefSandbox);
			} else {
				button.setTag(b.href);
			}
		}
		// The transparent background means only the image is shown.
		button.setBackgroundColor(Color.TRANSPARENT);
		try {
			// getIdentifier returns 0 for a name with no matching drawable. If this first lookup
			// throws, normalImage stays -1 and the button is dropped.
			normalImage = (b.normal != null) ?
					mContext.getResources()
							.getIdentifier(b.normal, "drawable", mContext.getPackageName()) : -1; 
			pressedImage = (b.over != null) ?
					mContext.getResources()
							.getIdentifier(b.over, "drawable", mContext.getPackageName()) : -1;
		} catch (Exception e) {
			e.printStackTrace();
			pressedImage = -1;
		}
		// A null normal name gives -1 and an unknown one 0 from getIdentifier; either skips the
		// button.
		if (normalImage <= 0) return null;

		// A missing pressed image falls back to the normal one, so pressing never blanks the
		// button.
		if (pressedImage <= 0) {
			pressedImage = normalImage;
		}
		// The shared SACSound instance is fetched once here and captured by the listener.
		final SACSound player = SACSound.getInstance(mContext);
		final int pressedRes = pressedImage;
		final int normalRes  = normalImage;
		button.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		    	ImageButton imageButton = (ImageButton) v;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    		imageButton.setImageResource(pressedRes);
		    	} else if (event.getAction() == MotionEvent.ACTION_UP) {
		    		imageButton.setImageResource(normalRes);
		    		if (soundEffectName != null) {
			    		player.playSE(soundEffectName);
		    		}
		    	}
				// Returning false leaves the event unconsumed, so the button's own press and click
				// handling still runs.
				return false;
			}
		});

		button.setImageResource(normalImage);
		button.setLayoutParams(lp);
		// FIT_XY with zero padding stretches the image to exactly the model's width and height.
		button.setScaleType(ImageView.ScaleType.FIT_XY);
		button.setPadding(0, 0, 0, 0);

		return button;
	}
	
	/**
	 * Null until initialize has parsed a layout element.
	 */
	public SACLayout getLayout() {
		return mLayout;
	}

	/**
	 * Null until initialize has parsed a sound element; after that it is the shared instance from
	 * SACSound.getInstance.
	 */
	public SACSound getSound() {
		return sound;
	}
}
