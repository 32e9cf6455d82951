package uk.co.zalnovik.onlinepromo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.analytics.easytracking.EasyTracker;

/**
 * A promo shown as a dialog-styled activity. All content comes from intent extras, and any failure
 * during setup closes it.
 */
public class OnlinePromoDialog extends Activity
{
	// animation fields
	private Long mStartTime;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// animation code
			mStartTime = SystemClock.uptimeMillis();

			// The tracker may be null; every event below is guarded.
			EasyTracker tracker = EasyTracker.getTracker();
			
			// disable default title
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// load the Chantelli Antiqua font from the assets
			mFont = Typeface.createFromAsset(this.getAssets(), "Chantelli_Antiqua.ttf");

			// get the parameters that we've been passed in the intent
			Bundle bundle = this.getIntent().getExtras();
			// A missing extras bundle or string gives null. That throws at the first use, which
			// the outer catch turns into finish().
			String BannerText = bundle.getString("uk.co.zalnovik.onlinepromo.BannerText");
			String Code = bundle.getString("uk.co.zalnovik.onlinepromo.CodeText");
			String ButtonText = bundle.getString("uk.co.zalnovik.onlinepromo.ButtonText");
			String Graphic = bundle.getString("uk.co.zalnovik.onlinepromo.Graphic");
			final String link = bundle.getString("uk.co.zalnovik.onlinepromo.AppLink");

			String dialogName;
			// An empty banner selects the image-only layout, and Graphic is then read as a file
			// path.
			if( BannerText.length() == 0 )
			{
				// show only graphic if the banner text length is zero
				setContentView(R.layout.dialog_image);

				dialogName = "dialog_image";

				// we have only a graphic to show - if we can't load it, just finish this activity
				Drawable drawable = Drawable.createFromPath(Graphic);
				// createFromPath gives null when the file is missing or cannot be decoded.
				if( drawable != null )
				{
					((ImageView) findViewById(R.id.image)).setImageDrawable(drawable);
				}
				else
				{
					finish();
					return;
				}

				// copy the name so it can be used in the inner class
				final String s = dialogName;

				// wire the image view click event, so if we click it, we'll start the appropriate app or goto our website
				((ImageView) findViewById(R.id.image)).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// start the appropriate app or go to our website
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(link));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// If nothing can handle the link, startActivity throws. The exception is
						// ignored, no click is tracked, and the dialog still finishes.
						try
						{
							startActivity(i);

							// A click-through is tracked only after startActivity succeeds.
							if( tracker != null )
							{
								// category: "OnlinePromo" + " " + dialogName
								// action: "Click through"
								// label: link
								// value: 1
								tracker.trackEvent("OnlinePromo " + s, "Click through", link, 1);
							}							
						}
						catch( Exception e )
						{
						}
						finish();
					}
				});
			}
			else
			{
				// we got both text and code - if our code is not zero length, take the first letter of our code and
				// figure out the appropriate icon for it (if any); finish on any errors
				int Icon = 0;
				// An empty Code means no icon. A non-empty Code must start with '+', or the dialog
				// closes unshown. For example, "C" closes, "+" shows no icon, and "+C" shows
				// chess.
				if( Code.length() >= 1 )
				{
					// do we have valid code?
					if( Code.charAt(0) != '+' )
					{
						finish();
						return;
					}
				}

				// icon table
				if( Code.length() >= 2 )
				{
					// decide upon an icon - fall thru if the icon is not supported yet
					if( Code.charAt(0) == '+' )
					{
						// Only the second character counts, and matching is case-sensitive ('t' is
						// lowercase). An unknown character leaves Icon at 0, so the plain layout
						// is used.
						switch( Code.charAt(1) )
						{
						case 'C':
							Icon = R.drawable.chess;
							break;
						case 'O':
							Icon = R.drawable.solitaire;
							break;
						case 'K':
							Icon = R.drawable.checkers;
							break;
						case 't':
							Icon = R.drawable.tictactoe;
							break;
						case 'R':
							Icon = R.drawable.ginrummy;
							break;
						case 'F':
							Icon = R.drawable.fourinaline;
							break;
						case 'U':
							Icon = R.drawable.sudoku;
							break;
						case 'B':
							Icon = R.drawable.backgammon;
							break;
						case 'V':
							Icon = R.drawable.reversi;
							break;
						case 'G':
							Icon = R.drawable.go;
							break;
						case 'E':
							Icon = R.drawable.euchre;
							break;
						case 'M':
							Icon = R.drawable.moveit;
							break;
						case 'S':
							Icon = R.drawable.spades;
							break;
						case 'I':
							Icon = R.drawable.stickyblocks;
							break;
						case 'H':
							Icon = R.drawable.hearts;
							break;
						case '*':
							Icon = R.drawable.allgames;
							break;
						case '#':
							Icon = R.drawable.allgames2;
							break;
						case '$':
							Icon = R.drawable.allgames3;
							break;
						default:
							break;
						}
					}
				}

				// try to display any button text we've got
				if( ButtonText.length() != 0 )
				{
					// Icon 0 means no icon. Icon presence and button text together pick one of
					// four layouts. Every layout needs Text, RootView and close, and the button
					// ones also need YesButton, or a lookup throws and the dialog finishes.
					if( Icon != 0 )
					{
						setContentView(R.layout.dialog_iconbutton);

						dialogName = "dialog_iconbutton";

						ImageView iv = (ImageView) findViewById(R.id.icon);
						iv.setImageResource(Icon);
					}
					else
					{
						setContentView(R.layout.dialog_button);

						dialogName = "dialog_button";
					}

					// copy the name so it can be used in the inner class
					final String s = dialogName;

					// start the button up
					((Button) findViewById(R.id.YesButton)).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// start the appropriate app or go to our website
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(link));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							try
							{
								startActivity(i);

								if( tracker != null )
								{
									// category: "OnlinePromo" + " " + dialogName
									// action: "Click through"
									// label: link
									// value: 1
									tracker.trackEvent("OnlinePromo " + s, "Click through", link, 1);
								}																
							}
							catch( Exception e )
							{
							}
							finish();
						}
					});

					// pressing anywhere on the dialog should do the same as the button
					((FrameLayout) findViewById(R.id.RootView)).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// start the appropriate app or go to our website
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(link));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							try
							{
								startActivity(i);

								if( tracker != null )
								{
									// category: "OnlinePromo" + " " + dialogName
									// action: "Click through"
									// label: link
									// value: 1
									tracker.trackEvent("OnlinePromo " + s, "Click through", link, 1);
								}																
							}
							catch( Exception e )
							{
							}
							finish();
						}
					});
					((Button) findViewById(R.id.YesButton)).setText(ButtonText);

					// set up custom font for button text as well
					((Button) findViewById(R.id.YesButton)).setTypeface(mFont, Typeface.BOLD);
				}
				else
				{
					if( Icon != 0 )
					{
						// has icon, no button
						setContentView(R.layout.dialog_icon);

						dialogName = "dialog_icon";
						ImageView iv = (ImageView) findViewById(R.id.icon);
						iv.setImageResource(Icon);
					}
					else
					{
						// no icon, no button
						setContentView(R.layout.dialog);

						dialogName = "dialog";
					}

					// copy the name so it can be used in the inner class
					final String s = dialogName;

					// wire up the entire root view
					((FrameLayout) findViewById(R.id.RootView)).setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// start the appropriate app or go to our website
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(link));
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							try
							{
								startActivity(i);

								if( tracker != null )
								{
									// category: "OnlinePromo" + " " + dialogName
									// action: "Click through"
									// label: link
									// value: 1
									tracker.trackEvent("OnlinePromo " + s, "Click through", link, 1);
								}																
							}
							catch( Exception e )
							{
							}
							finish();
						}
					});
				}

				// attempt to set the banner text; we'll use our custom font
				((TextView) findViewById(R.id.Text)).setText(BannerText);
				((TextView) findViewById(R.id.Text)).setTypeface(mFont, Typeface.BOLD);

			}

			// copy the name so it can be used in the inner class
			final String s = dialogName;

			// hook up the close button
			((ImageView) findViewById(R.id.close)).setOnClickListener(new View.OnClickListener()
			{
				// Close is tracked under the same layout name, so shown, click-through and close
				// counts can be compared per layout.
				public void onClick(View v)
				{
					// just dismiss us
					if( tracker != null )
					{
						// category: "OnlinePromo" + " " + dialogName
						// action: "Close"
						// label: link
						// value: 1
						tracker.trackEvent("OnlinePromo " + s, "Close", link, 1);
					}										
					
					finish();
				}
			});
			
			// track dialog shown as a value of 1
			if( tracker != null )
			{
				// category: "OnlinePromo" + " " + dialogName
				// action: "Shown"
				// label: link
				// value: 1
				tracker.trackEvent("OnlinePromo " + dialogName, "Shown", link, 1);
			}										
			

		}
		catch( Exception e )
		{

			// if anything went wrong, print a message then finish us off
			e.printStackTrace();
			// Missing extras, views or assets all end here, and the activity closes.
			finish();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// swallow touches until dialog enter animation is done
		long currentTime = SystemClock.uptimeMillis();
		// Touches in the first 600 ms after onCreate are not dispatched. For example, if it is
		// created at 10000, a tap at 10599 is dropped and a tap at 10600 is delivered.
		if( currentTime < mStartTime + 600 )
		{
			return false;
		}

		return super.dispatchTouchEvent(ev);
	}

	/** Holds the typeface we wish to use within our buttons */
	private Typeface mFont = null;
}
