package cat.olivarra1.livewind.main.mapes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import cat.olivarra1.livewind.App;
import cat.olivarra1.livewind.R;
import cat.olivarra1.livewind.global.BitmapLoaderThread;
import cat.olivarra1.livewind.global.CachedBitmapLoaderThread;
import cat.olivarra1.livewind.global.Globals;
import cat.olivarra1.livewind.main.Main;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

public class MapesFragment extends Fragment {

	private ImageView imgMapa;
	private Spinner spnMapa;
	private Button btPred;
	private Button btDades;
	private ImageButton btNext;
	private ImageButton btPrev;
	
	private SeekBar sldHora;
	private TextView txtHora;
	
	private Button tbAvui;
	private Button tbDema;
	private Button tbDemaPassat;

	private RelativeLayout rlNavigation;
	private ImageButton btShowNav;

	private Bitmap showing;
	private String showing_url;

	private BitmapLoaderThread blt = null;
	
	private int predHour, predDia, minHora;
	private String currentMap;
	private boolean inited = false;

	private Viewing currentView;

	private enum Viewing {DADES, PREDICCIO};
	private enum State {AMAGAT, LOADING, IDLE};

	private State state;

	private int navMargin = 0;
	private boolean showingNav;
	private Timer navAnimTimer = null;
	private Timer hideNavBtTimer = null;
	private static final int FPS_ANIMACIO = 30;
	private static final int N_STEPS_ANIMACIO = 5;
	private int navAnimTarget;
	private int navAnimStep;
	private int navAnimOrigin;
	
	private ImageHandler imageHandler = new ImageHandler(this);
	private ImagePreloadHandler imagePreloadHandler = new ImagePreloadHandler();
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mapes_fragment, container, false);
		this.imgMapa = (ImageView)v.findViewById(R.id.imgMapa);
		this.spnMapa = (Spinner)v.findViewById(R.id.spnMapa);
		this.btPred = (Button)v.findViewById(R.id.btPred);
		this.btDades = (Button)v.findViewById(R.id.btDades);
		this.btNext = (ImageButton)v.findViewById(R.id.btNextSuperior);
		this.btPrev = (ImageButton)v.findViewById(R.id.btPrevSuperior);
		
		this.txtHora = (TextView)v.findViewById(R.id.txtHora);
		this.sldHora = (SeekBar)v.findViewById(R.id.sldHora);
		
		this.tbAvui = (Button)v.findViewById(R.id.tbAvui);
		this.tbDema = (Button)v.findViewById(R.id.tbDema);
		this.tbDemaPassat = (Button)v.findViewById(R.id.tbDemaPassat);
		
		this.rlNavigation = (RelativeLayout)v.findViewById(R.id.rlNavigation);
		this.btShowNav = (ImageButton)v.findViewById(R.id.btShowNav);
		this.showingNav = false;
		
		// The inited flag keeps the earlier values when the view is rebuilt on the same instance
		// without a bundle.
		if (savedInstanceState != null) {
			this.onRestoreInstanceState(savedInstanceState);
			this.refreshImageView();
		} else if (!this.inited) {
			this.currentView = Viewing.DADES;
			this.state = State.AMAGAT;
			this.predHour = -1; 
			this.predDia = 0; 
			this.currentMap = App.getOptionsSharedPreferences().getString("mapes_default_map", "est");
			this.inited = true;
		}
		
		// Compte amb els fusos horaris
		minHora = 0;
		DateTime now = DateTime.now();
		// Offset is whole hours from UTC, shifted into 0..2 so local slots line up with UTC hours
		// that are multiples of 3; UTC-5 gives -5, -2, 1, so offset 1.
		int offset = DateTimeZone.getDefault().getOffset(now.getMillis()) / 3600000;
		while (offset < 0) offset += 3; //Fem que no pugui ser negatiu.
		offset = offset % 3;
		int hora = now.getHourOfDay();
		// Round down to the last slot at or before the previous hour. With offset 2 at 14:xx, 13
		// rounds to 12, plus 2 gives 14.
		hora = hora - 1;
        hora -= hora % 3;
		hora += offset;
		if (hora < offset) {
			//No hi ha prediccions d'aquesta hora per avui encara.
			//En teoria mai s'hauria d'arribar aqui.
			hora = offset;
		} else if (hora > 23) {
			//Canviem de dia
			predDia++;
			hora -= 24;
		}
		minHora = offset;
		
		// A first start (predHour -1) opens on the current slot.
		if(predHour < minHora) predHour = hora;
		
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		
		// Si es torna a carregar l'activity, es reb el savedInstanceState
		// i per tant s'ha de llegir.
		if (savedInstanceState != null) this.onRestoreInstanceState(savedInstanceState);
		
		/* Creació del OnDoubleTapListener */
		final GestureDetector gd = new GestureDetector(this.getActivity(), 
				new GestureDetector.SimpleOnGestureListener() {

		    @Override 
		    public boolean onDown(MotionEvent e) {
		    	// Must return true on ACTION_DOWN, or the detector gets no later events and never
		    	// sees the double tap.
		    	return true;  
		    } 
		    
		    @Override
		    public boolean onDoubleTap(MotionEvent e) {
		    	return showZoomDialog();
		    }
		});
		imgMapa.setOnTouchListener(new View.OnTouchListener() {
			@Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	return gd.onTouchEvent(event);      
	        } 
		});
		
		/* Inicialitzant */
		if (currentMap.equals("est")) this.spnMapa.setSelection(0);
		else if (currentMap.equals("sud")) this.spnMapa.setSelection(1);
		else if (currentMap.equals("nord")) this.spnMapa.setSelection(2);
		// Starting on sud or nord forces the prediction view.
		if (currentMap.equals("sud") || currentMap.equals("nord")) {
			this.currentView = Viewing.PREDICCIO;
			this.refreshImageView(); //Nomes es necessari si s'ha canviat a pestanya de prediccio
		}
		
		/* Listener quan es canviï el Spinner del mapa a mostrar */
		this.spnMapa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(android.widget.AdapterView<?> adapterView, android.view.View view, int pos, long id) {
				// Ignored while hidden. While loading, the chosen map is loaded once the load ends.
				// The index-to-name mapping 0=est, 1=sud, 2=nord must match the spinner entries and
				// the setSelection calls above.
				if (state != State.AMAGAT) {
					String val = "";
					switch (pos) {
						case 0: val = "est";
								break;
						case 1: val = "sud";
								break;
						case 2: val = "nord";
								break;
					}
					if (currentMap != val) {
						currentMap = val;
						App.getOptionsSharedPreferences().edit().putString("mapes_default_map", currentMap).commit();
						refreshNavButtons();
						refreshImageView();
					}
				}
			};
			public void onNothingSelected(android.widget.AdapterView<?> parent) {};
		});

		/* Listeners del botons del menú superior. */
		this.btPred.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (state != State.LOADING) {
					currentView = Viewing.PREDICCIO;
					refreshNavButtons();
					refreshImageView();
				}
			}
		});
		this.btDades.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (state != State.LOADING) {
					currentView = Viewing.DADES;
					refreshNavButtons();
					refreshImageView();
				}
			}
		});
		this.sldHora.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress in refreshNavButtons also lands here with fromUser false, so it only
				// syncs predHour and does not reload. minHora 2 and progress 4 give hour 14.
				predHour = minHora + progress*3;
				if (fromUser) onSliderChange(seekBar.getProgress());
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar){
				// A drag can call onSliderChange twice; loadImage ignores the second call while
				// the first is loading.
				onSliderChange(seekBar.getProgress());
			}
		});
		this.tbAvui.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				predDia = 0;
				refreshNavButtons();
				refreshImageView();
			}
		});
		this.tbDema.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				predDia = 1;
				refreshNavButtons();
				refreshImageView();
			}
		});
		this.tbDemaPassat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				predDia = 2;
				refreshNavButtons();
				refreshImageView();
			}
		});
		this.btShowNav.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					if (!showingNav) {
						btShowNav.setBackgroundResource(R.drawable.hidebottombar);
						// Opens to the bar's measured height. Returning false leaves the event
						// unconsumed.
						rlNavigation.measure(0, getView().getHeight());
						animateNavigationMargin(rlNavigation.getMeasuredHeight());
					} else {
						btShowNav.setBackgroundResource(R.drawable.showbottombar);
						animateNavigationMargin(0);
						setTimerToHideNavBt();
					}
					showingNav = !showingNav;
					return false;
				}
				return false;
			}
		});
		
		/*  Listeners dels botons next i prev del menú de baix. */
	    final View.OnClickListener nextListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onNext();
            }
		};
	    final View.OnClickListener prevListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onPrev();
            }
		};
		this.btNext.setOnClickListener(nextListener);
		this.btPrev.setOnClickListener(prevListener);
		
		/* Listener de l'scrollview perquè no es pugui clickar sota el menú de baix, i fer que es mostri. */
		final ScrollView sv = (ScrollView)this.getView().findViewById(R.id.scroll);
		sv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch brings the button back while the bar is closed; lifting the finger
				// schedules hiding it again.
				if (!showingNav) {
					animateNavigationMargin(0);
				}
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					// Assegura que el menú de baix s'amaguï en soltar el "lliscament". Una mica il·legal però ho fa.
					setTimerToHideNavBt();
				}
				return sv.onTouchEvent(event);
			}
		});
		
		refreshNavButtons();
		setTimerToHideNavBt();
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// The timers' tasks reach the activity, which may be gone with the view.
    	if (hideNavBtTimer != null) hideNavBtTimer.cancel();
    	if (navAnimTimer != null) navAnimTimer.cancel();
    }
    
    /* Crea un timer per a amagar el menú de baix */
    private void setTimerToHideNavBt() {
    	// Only the latest schedule counts; 2000 ms after the last call the button slides out
    	// unless the bar is open.
    	if (hideNavBtTimer != null) hideNavBtTimer.cancel();
    	hideNavBtTimer = new Timer();
    	hideNavBtTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The animation's fields and timer are used on the UI thread, so it starts there.
				Activity activity = getActivity();
				if (activity != null) activity.runOnUiThread(new Runnable() {
					public void run() {
						if (!showingNav)
							animateNavigationMargin(-btShowNav.getMeasuredHeight());
					}
				});
			}
		}, 2000);
    }
    
    /* Anima el canvi de la marge del menú de baix perquè no sigui d'un sol cop */
    private void animateNavigationMargin(int margin) {
    	// A new target cancels any running animation and starts from the current margin.
    	if (navAnimTimer != null) navAnimTimer.cancel();
    	
		navAnimTimer = new Timer();
		navAnimOrigin = navMargin;
		navAnimTarget = margin;
		navAnimStep = 0;
		
		navAnimTimer.schedule(new TimerTask() {
			@Override public void run() {
				// Once the fragment has left its activity no step can run, so the animation ends.
				Activity activity = getActivity();
				if (activity == null) cancel();
				else activity.runOnUiThread(new Runnable() {
					public void run() { nextAnimStep();
				}});
			}
		}, 0, 1000/FPS_ANIMACIO);
	}
    
    /* Executa el següent pas de movimentar la marge del menú */
    private void nextAnimStep() {
		navAnimStep++;
		int step = Math.min(N_STEPS_ANIMACIO, navAnimStep);
		// Linear step with integer division: origin 0, target 120, step 2 gives 48. The last step
		// lands exactly on the target.
		setNavigationMargin(navAnimOrigin + (navAnimTarget - navAnimOrigin)*step/N_STEPS_ANIMACIO);
		if (navAnimStep >= N_STEPS_ANIMACIO) {
			if (navAnimTimer != null) {
				navAnimTimer.cancel();
				navAnimTimer = null;
			}
		}
	}
	
	/* Canvia la marge del menú */
	private void setNavigationMargin(int margin) {
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)this.btShowNav.getLayoutParams();
		// The button's bottom margin and the bar's negative top margin move together, so the bar
		// slides up by the same amount as the button.
		rlp.bottomMargin = margin;
		this.btShowNav.setLayoutParams(rlp);
		rlp = (RelativeLayout.LayoutParams)this.rlNavigation.getLayoutParams();
		rlp.topMargin = -margin;
		this.rlNavigation.setLayoutParams(rlp);
		this.navMargin = margin;
	}
	
    
    //Guarda l'estat del fragment.
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putSerializable("currentView", this.currentView);
    	outState.putSerializable("state", this.state);
    	outState.putInt("predHour", this.predHour);
    	outState.putInt("predDia", this.predDia);
    	outState.putString("currentMap", this.currentMap);
    }
    
    //Mètode d'ajut per a recuperar l'estat guardat.
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	if (savedInstanceState.containsKey("currentView")) this.currentView = (Viewing)savedInstanceState.getSerializable("currentView");
    	if (savedInstanceState.containsKey("state")) this.state = (State)savedInstanceState.getSerializable("state");
    	// No load outlives the old instance, so a saved LOADING would refuse every later load.
    	if (this.state == State.LOADING) this.state = State.IDLE;
    	if (savedInstanceState.containsKey("predHour")) this.predHour = savedInstanceState.getInt("predHour");
    	if (savedInstanceState.containsKey("predDia")) this.predDia = savedInstanceState.getInt("predDia");
    	if (savedInstanceState.containsKey("currentMap")) this.currentMap = savedInstanceState.getString("currentMap");
    }
    
    /** Mostra el ZoomDialog. 
     * @return true si es mostra, false altrament. */
	public boolean showZoomDialog() {
		if (showing != null) {
            ZoomDialog zoom = new ZoomDialog(this.getActivity(), showing);
            zoom.show();
            return true;
		}
		return false;
	}
	
	/* Callback per a quan es selecciona l'opció des del fragment principal. La primera vegada, carrega la imatge. */
	public void onTabSelected() {
		if (this.state == State.AMAGAT) {
			// The first selection loads observed data with a 5 s timeout. Later selections only
			// redisplay or reload what has changed.
			this.loadImage(this.getWindObsUrl(), 5);
			this.refreshNavButtons();
		} else {
			refreshImageView();
		}
	}
	
	/* Carrega la imatge corresponent a la URL url amb timeout timeout. Posa el BitmapLoaderHandler imageHandler. */
	private void loadImage(String url, int timeout) {
		// Only one visible load at a time. Detaching the previous thread's handler means its
		// result is never delivered, and this includes a pending preload.
		if (state != State.LOADING) {
			this.state = State.LOADING;
			if (this.blt != null) {
				this.blt.setHandler(null);
			}
			this.blt = new CachedBitmapLoaderThread(this.imageHandler, url, (Main)this.getActivity(), timeout);
			this.blt.start();
		}
	}
	
	/* Carrega la imatge corresponent a la URL url amb timeout 60. Posa el BitmapLoaderHandler imagePreloadHandler. */
	private void preloadImage(String url) {
		// Preloads don't check or set state, so they never block navigation.
		if (this.blt != null) {
			this.blt.setHandler(null);
		}
		this.blt = new CachedBitmapLoaderThread(this.imagePreloadHandler, url, (Main)this.getActivity(), 60);
		this.blt.start();
	}
    
	/* Transforma els dies i les hores en una URL */
	private String intToPredictionUrl(int day, int hour) {
		MutableDateTime dt = new MutableDateTime();
		// Day and hour are set in local time, then the zone switches to UTC and keeps the instant,
		// so the name uses UTC fields. With UTC+2, day 0 hour 14 reads hour 12.
		dt.dayOfMonth().add(day).hourOfDay().set(hour).setZone(DateTimeZone.forID("UTC"));
		String year = dt.year().getAsString();
		String month = dt.monthOfYear().getAsString();
		String sday = dt.dayOfMonth().getAsString();
		String shour = dt.hourOfDay().getAsString();
		// Two-digit padding gives names like est_20YYMMDD_09.png.
		if (month.length() == 1) month = "0" + month;
		if (sday.length() == 1) sday = "0" + sday;
		if (shour.length() == 1) shour = "0" + shour;
		return "http://android.windmaps.example/pred/" + currentMap + "_" + year + month + sday + "_" + shour + ".png";
	}

	/* Retorna l'URL corresponent a les dades observades */
	private String getWindObsUrl() {
		return "http://android.windmaps.example/maps.php?map=" + currentMap + "&version=" + Globals.VERSION;
	}

	/* Carrega les dades locals si les URLs son les mateixes a les mostrades, descarrega la imatge a partir dles URL corresponents */
	private void refreshImageView()	{
		if (this.currentView == Viewing.DADES) {
			String windObs = this.getWindObsUrl();
			// The observed-data view uses a 5 s timeout and predictions use 60 s. When the URL is
			// the one already shown, the kept bitmap is reused without loading.
			if (!windObs.equals(this.showing_url)) this.loadImage(windObs, 5);
			else if (this.showing != null) this.imgMapa.setImageBitmap(this.showing);
		} else if (this.currentView == Viewing.PREDICCIO) {
			if (!this.intToPredictionUrl(this.predDia, this.predHour).equals(this.showing_url)) this.loadImage(this.intToPredictionUrl(this.predDia, this.predHour), 60);
			else if (this.showing != null) this.imgMapa.setImageBitmap(this.showing);
		}
	}
	
	/* Mostra la imatge i asigna les variables showing i showing_url */
	private void showImage(Bitmap bmp, String url) {
		// The new bitmap goes on the view before the old one is recycled, so the view never points
		// at a recycled bitmap.
		this.imgMapa.setImageBitmap(bmp);
		if (showing != null) showing.recycle();
		this.showing = bmp;
		this.showing_url = url;
	}
	
	/* Amaga i desactiva els botons segons el punt de la vista */
	private void refreshNavButtons() {
		int visibility = View.VISIBLE;
		
		if (currentView == Viewing.DADES) {
			visibility = View.GONE;
		}
		this.btNext.setVisibility(visibility);
		this.btPrev.setVisibility(visibility);
		this.btShowNav.setVisibility(visibility);
		
		this.btNext.setEnabled(this.nextIsVisible());
		this.btPrev.setEnabled(this.prevIsVisible());
		
		this.btPred.setEnabled(!(this.currentView == Viewing.PREDICCIO));
		this.btDades.setEnabled(!(this.currentView == Viewing.DADES));
		
		// Inverse of the slider mapping: hour 14 with minHora 2 gives progress 4.
		this.sldHora.setProgress((this.predHour-this.minHora)/3);
		this.txtHora.setText(""+predHour);
		
		this.tbAvui.setEnabled(!(this.predDia == 0));
		this.tbDema.setEnabled(!(this.predDia == 1));
		this.tbDemaPassat.setEnabled(!(this.predDia == 2));
	}
	
	public boolean nextIsVisible() {
		return this.currentView == Viewing.PREDICCIO &&
				(this.predDia < 2 || this.predHour < (this.minHora+21));
	}
	
	public boolean prevIsVisible() {
		return this.currentView == Viewing.PREDICCIO &&
				(this.predDia > 0 || this.predHour > this.minHora);
	}
	
	/* Passa a la següent predicció */
	public void onNext() {
		if (this.state != State.LOADING) {
			this.predHour += 3;
			// Crossing midnight rolls to the next day, so day 0 hour 23 becomes day 1 hour 2.
			if (this.predHour >= 24) {
				if (this.predDia < 2) {
					this.predDia++;
					this.predHour -= 24;
				} else {
					this.predHour = 24;
				}
			}
			this.refreshNavButtons();
			this.refreshImageView();
		}
	}
	
	/* Passa a l'anterior predicció */
	public void onPrev() {
		if (this.state != State.LOADING) {
			this.predHour -= 3;
			// Going below zero rolls back a day, so day 1 hour 2 becomes day 0 hour 23.
			if (this.predHour < 0) {
				if (this.predDia > 0) {
					this.predDia--;
					this.predHour += 24;
				} else {
					this.predHour = 0;
				}
			}
			this.refreshNavButtons();
			this.refreshImageView();
		}
	}
	
	/* Calls següents a l'event canvi del slider. */
	public void onSliderChange(int progress) {
		this.predHour = this.minHora + progress*3;
		this.refreshNavButtons();
		this.refreshImageView();
	}
	
	/* Callback usual quan el thread carrega la imatge correctament */
	private void onImageLoadSuccess(Bitmap bmp, String url) {
		this.showImage(bmp, url);
		// After a view is shown, the next image is fetched in the background. From observed data
		// that is the current prediction slot; otherwise it is the slot 3 hours later, rolling
		// past midnight.
		String nextImg;
		if (this.currentView == Viewing.DADES) {
			nextImg = this.intToPredictionUrl(this.predDia, this.predHour);
		} else {
			if (this.predHour+3 >= 24) {
				nextImg = this.intToPredictionUrl(this.predDia+1, this.predHour+3-24);
			} else {
				nextImg = this.intToPredictionUrl(this.predDia, this.predHour+3);
			}
		}
		preloadImage(nextImg);
		// IDLE is set only after the preload starts, so no navigation can start a load in between.
		this.state = State.IDLE;
		// A choice made while this load ran is loaded now.
		this.refreshImageView();
	}
	
	/* Callback usual quan el thread falla en carregar la imatge */
	private void onImageLoadFail(Bitmap bmp, String url) {
		this.imgMapa.setImageResource(R.drawable.no_disponible);
		// Clears the shown bitmap and URL so the zoom dialog refuses to open and the next refresh
		// loads again.
		this.showing_url = "";
		if (this.showing != null) this.showing.recycle();
		this.showing = null;
		this.state = State.IDLE;
		// A choice made while this load ran is loaded now; the image that failed is not asked again.
		String wanted = this.currentView == Viewing.DADES ? this.getWindObsUrl() : this.intToPredictionUrl(this.predDia, this.predHour);
		if (!wanted.equals(url)) this.refreshImageView();
	}
	
	/* Handler per als threads BitmapLoaderThread (carrega d'imatge) */
	private static class ImageHandler extends Handler {
		private MapesFragment instance;
		public ImageHandler(MapesFragment instance) {
			this.instance = instance;
		}
		
		@Override
		public void handleMessage(Message msg) {
			BitmapLoaderThread blt = (BitmapLoaderThread)msg.obj;
			// Only a success counts as a result to show; any other status shows the unavailable
			// image.
			if (blt.getStatus() == BitmapLoaderThread.STATUS_SUCCESS) {
				instance.onImageLoadSuccess(blt.getResult(), blt.url);
			} else {
				instance.onImageLoadFail(blt.getResult(), blt.url);
			}
		}
	}
	
	/* Handler per als threads BitmapLoaderThread (preload d'imatge) */
	private static class ImagePreloadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			BitmapLoaderThread blt = (BitmapLoaderThread)msg.obj;
			if (blt.getStatus() == BitmapLoaderThread.STATUS_SUCCESS) {
				// A preloaded bitmap is recycled here and never shown by this handler.
				if (blt.getResult() != null) blt.getResult().recycle();
			}
		}
		
	}
    
}
