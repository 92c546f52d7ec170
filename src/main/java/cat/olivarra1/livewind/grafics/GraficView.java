package cat.olivarra1.livewind.grafics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import cat.olivarra1.livewind.R;
import cat.olivarra1.livewind.global.Constants;
import cat.olivarra1.livewind.storage.DadesEstacio;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * View que dibuixa un grafic amb les dades del vent. S'implementa d'una manera optimitzada
 * fent servir un bitmap auxiliar.
 */
public class GraficView extends View implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Color del text
     */
    private static final int DEFAULT_TEXT_COLOR = Color.BLACK;

    /**
     * Color de la isobara del vent
     */
    private static final int DEFAULT_WIND_COLOR = Color.BLUE;

    /**
     * Color de la isobara de les ratxes
     */
    private static final int DEFAULT_GUST_COLOR = Color.RED;

    /**
     * Color del fons
     */
    private static final int DEFAULT_BACKGROUND_COLOR = Color.argb(176, 255, 255, 255);

    /**
     * Color dels eixos
     */
    private static final int DEFAULT_AXIS_COLOR = Color.BLACK;

    /**
     * Color de la fletxa de direccio
     */
    private static final int DEFAULT_DIRECTION_COLOR = Color.rgb(16, 176, 16);

    /**
     * Mena com mínim 8 nuduts en l'escala
     */
    private static final float MIN_WIND = 8;

    /**
     * Factor de tamany per el pinch zoom
     **/
    private static final float FACTOR_ESCALA_PINCH_ZOOM = 2;

    /**
     * Si es true renderitza el grafic en horitzontal en vez de vertical
     */
    private static final boolean DEFAULT_FULLSCREEN = false;

    /**
     * Espai buit des dels costats
     */
    private static final int SMALL_MARGIN = 20;

    /**
     * Espai buit entre els eixos i el text
     */
    private static final int BIG_MARGIN = 30;

    /**
     * Tamany de la fletxa de direcció del vent
     */
    private static final int ARROW_SIZE = 20;

    /**
     * Listener d'escalat
     */
    private ScaleListener listener;

    /**
     * Detector escalat
     */
    private ScaleGestureDetector scaleDetector;
    /**
     * Range at the start of the current pinch gesture, in minutes.
     */
    private int startTime0;
    private int endTime0;

    /**
     * Coordainda auxiliar per guardar els punts
     */
    private class Coordinate{
        /**
         * posició X
         * */
        public int x;

        /**
         * posició Y del vent. -1 si no hi ha el valor
         * */
        public int yWind;

        /**
         * posició Y de la ratxa. -1 si no hi ha el valor
         * */
        public int yGust;

        /**
         * direcció del vent. -1 si no hi ha el valor
         * */
        public int direction;
    }

    /**
     * Taula de coordenades, una coordenada per cada punt del grafic
     */
    private ArrayList<Coordinate> coords;

    /**
     * Dades utilitzades per renderitzar el grafic
     */
    private DadesEstacio dades;

    /**
     * Velocitat del vent maxima
     */
    private float maxWind = 0;

    /**
     * Distancia maxima en pixels entre dos punts consecutius per unir-los amb una linia
     * (per no unir punts separats per un gap entre dades)
     */
    private int maxXSpace;

    /**
     * Temps inicial del rang de temps representat
     */
    private int startTime = 0;

    /**
     * Temps final del rang de temps representat
     */
    private int endTime = 24*60;

    /**
     * Numero de dies que abarca la grafica
     * es convincent pensar en ell, tot i que es conceptualment el mateix, com el numero de dibuixos a fer sota les abcisses.
     */
    private int nDays = 1;
    /**
     * Date of the first day, used for the day name labels when nDays > 1.
     */
    private Calendar startingDate = Calendar.getInstance();

    /**
     * Paint que gastara els textos
     */
    private Paint textPaint, fadeTextPaint;

    /**
     * Paint que gastan les linies del vent, ratxa i direcció
     */
    private Paint windPaint, windLinePaint, gustPaint, gustLinePaint, dirPaint;

    /**
     * Paint que gasten les linies del eixos
     */
    private Paint axisPaint;

    /**
     * Auxiliar utilitzat al calcular la caixa volguda en el text del grafic, se
     * declara aqui per optimitzar
     */
    private Rect bounds;

    /**
     * Taula de punts que formen la fletxa de direccio, d'alçada ARROW_SIZE.
     * A l'hora d'adibuixar se l'ha de girar segons convingui.
     * */
    private Path fletxa;

    /**
     * Color del fons
     */
    private int backgroundColor;

    /**
     * Ample i alçada de pantalla i variable canvas auxiliar
     */
    private int width, height, canvas_width, canvas_height;

    /**
     * Bitmap que es dibuixa a la view
     */
    private Bitmap bitmap;

    /**
     * Si es true dibuixa en horitzontal
     */
    private boolean fullscreen, flip_canvas;

    public GraficView(Context context) {
        super(context);
        initWGV(DEFAULT_FULLSCREEN, DEFAULT_TEXT_COLOR, DEFAULT_WIND_COLOR, DEFAULT_GUST_COLOR, DEFAULT_BACKGROUND_COLOR, DEFAULT_AXIS_COLOR, DEFAULT_DIRECTION_COLOR);
    }

    public GraficView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GraficView);
        boolean fullscreen = a.getBoolean(R.styleable.GraficView_fullscreen, DEFAULT_FULLSCREEN);
        int textColor = a.getColor(R.styleable.GraficView_textColor, DEFAULT_TEXT_COLOR);
        int windColor = a.getColor(R.styleable.GraficView_windColor, DEFAULT_WIND_COLOR);
        int gustColor = a.getColor(R.styleable.GraficView_gustColor, DEFAULT_GUST_COLOR);
        int backgroundColor = a.getColor(R.styleable.GraficView_backgroundColor, DEFAULT_BACKGROUND_COLOR);
        int axisColor = a.getColor(R.styleable.GraficView_axisColor, DEFAULT_AXIS_COLOR);
        int dirColor = a.getColor(R.styleable.GraficView_direccioColor, DEFAULT_DIRECTION_COLOR);
        a.recycle();
        initWGV(fullscreen, textColor, windColor, gustColor, backgroundColor, axisColor, dirColor);
    }

    /**
     * Activa el suport per pinch zoom i redirigeix l'event a la listener donada.
     *
     * @param listener listener on es redireccionara l'event de scale (Pinch Zoom)
     */
    public void setScalable(ScaleListener listener){
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev){
        boolean ret = true;
        // Without a listener, touches are not consumed and pass on to other views.
        if(this.listener == null) {
            ret = false;
        }else {
            // With more than one finger, the parent is stopped from taking the gesture, e.g. for
            // scrolling.
            if (ev.getPointerCount() > 1) {//Amb més d'un dit evitem que el pare intercepti l'event
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            this.scaleDetector.onTouchEvent(ev);
        }

        return ret;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The focus point is shifted by the Y axis margin so that x = 0 is the axis origin,
        // matching getX.
        int pivot = getTime((int)(detector.getFocusX()-Constants.dpiToPix(BIG_MARGIN, this.getContext())));
        float inScale = detector.getScaleFactor();
        float timeScale;
        // Zooming in is amplified and zooming out is squared, e.g. inScale 1.1 gives 1.2 and
        // inScale 0.9 gives 0.81.
        if(inScale > 1){
            timeScale = 1 + (inScale - 1) * FACTOR_ESCALA_PINCH_ZOOM;
        }else if(inScale < 1){
            timeScale = (float)Math.pow(inScale, 2);
        }else{
            timeScale = inScale;
        }
        // Each step rescales the range saved in onScaleBegin, not the current one. Keeping the
        // pivot time at the same screen position gives, for 0..1440, pivot 720 and timeScale 2:
        // start 720 - 720/2 = 360, end 360 + 720 = 1080.
        float newDiffTime = (endTime0 - startTime0)/timeScale;
        int newStartTime = (int) (pivot - (pivot - startTime0)/timeScale);
        int newEndTime = (int) (newStartTime+newDiffTime);
        // Clamping happens after the end was computed from the unclamped start, so at an edge the
        // window shrinks rather than shifting back inside 0..1440.
        newStartTime = Math.max(newStartTime, 0);
        newEndTime = Math.min(newEndTime, 24*60);
        setRange(newStartTime, newEndTime);
        invalidate();
        listener.onScaled();
        // Returning false keeps getScaleFactor relative to the previous event rather than
        // accumulating it.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Log.d("GraficView", "onScaleBegin");
        // Saves the range that every onScale step of this gesture is computed from.
        startTime0 = startTime;
        endTime0 = endTime;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Log.d("GraficView", "onScaleEnd");
    }

    /**
     * Interface per implementar una listener pel pinch zoom
     */
    public interface ScaleListener{
        void onScaled();
    }

    private void initWGV(boolean fullscreen, int textColor, int windColor, int gustColor, int backgroundColor, int axisColor, int direccioColor){
        this.fullscreen = fullscreen;
        this.backgroundColor = backgroundColor;
        this.textPaint = new Paint();
        this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.textPaint.setStrokeWidth(Constants.dpiToPix(1, this.getContext()));
        this.textPaint.setColor(textColor);
        this.textPaint.setTextSize(Constants.dpiToPix(14, this.getContext()));
        this.textPaint.setAntiAlias(true);

        this.fadeTextPaint = new Paint(this.textPaint);
        // About 30 % opacity out of 255, used for the scale labels away from the Y axis.
        this.fadeTextPaint.setAlpha(76);

        this.windPaint = new Paint();
        this.windPaint.setColor(windColor);
        this.windPaint.setStrokeWidth(Constants.dpiToPix(4, this.getContext(), 2));
        this.windPaint.setStrokeCap(Paint.Cap.ROUND);

        this.windLinePaint = new Paint(this.windPaint);
        this.windLinePaint.setStrokeWidth(Constants.dpiToPix(2, this.getContext(), 2));
        this.windLinePaint.setAntiAlias(true);

        this.gustPaint = new Paint();
        this.gustPaint.setColor(gustColor);
        this.gustPaint.setStrokeWidth(Constants.dpiToPix(4, this.getContext(), 2));
        this.gustPaint.setStrokeCap(Paint.Cap.ROUND);

        this.gustLinePaint = new Paint(this.gustPaint);
        this.gustLinePaint.setStrokeWidth(Constants.dpiToPix(2, this.getContext(), 2));
        this.gustLinePaint.setAntiAlias(true);

        this.axisPaint = new Paint();
        this.axisPaint.setStyle(Paint.Style.STROKE);
        this.axisPaint.setColor(axisColor);

        this.dirPaint = new Paint();
        this.dirPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.dirPaint.setColor(direccioColor);
        this.dirPaint.setStrokeWidth(Constants.dpiToPix(2, this.getContext()));
        this.dirPaint.setAntiAlias(true);

        this.bounds = new Rect();

        // Vertical arrow of height ARROW_SIZE with its head at the far end. It is drawn rotated by
        // the wind direction.
        this.fletxa = new Path();
        this.fletxa.moveTo(0, 0);
        this.fletxa.lineTo(0, Constants.dpiToPix(ARROW_SIZE, this.getContext(), -999));
        this.fletxa.lineTo(Constants.dpiToPix(-3, this.getContext(), -999), Constants.dpiToPix(ARROW_SIZE-5, this.getContext(), -999));
        this.fletxa.lineTo(Constants.dpiToPix(3, this.getContext(), -999), Constants.dpiToPix(ARROW_SIZE-5, this.getContext(), -999));
        this.fletxa.lineTo(0, Constants.dpiToPix(ARROW_SIZE, this.getContext(), -999));

        scaleDetector = new ScaleGestureDetector(this.getContext(), this);
    }

    /**
     * Especifica les dades per representar en el grafic
     * @param dades Dades a representar
     */
    public void setDades(DadesEstacio dades){
        this.dades = dades;
        refreshCoords();
        invalidate();
    }

    /**
     * Fixa un rang de temps concret per realitzar el grafic
     * @param startTime inici del rang en mínuts (0 minuts == 00:00)
     * @param endTime final del rang en mínuts (1440 mínuts == 24:00)
     */
    public void setRange(int startTime, int endTime){
        // Ranges shorter than 20 minutes are widened around their centre, e.g. 100..110 becomes
        // 95..115.
        if(endTime - startTime < 20){
            startTime = (endTime+startTime)/2 - 10;
            endTime = startTime + 20;
        }

        this.startTime = startTime;
        this.endTime = endTime;
        int timeUnit = 24*60;
        // nDays uses integer division, so a span of 2000 minutes still counts as 1 day and only
        // whole days are drawn below the axis. Ranges coming from onScale are capped at 1440, so
        // pinch zoom always keeps nDays at 1.
        if(endTime-startTime <= timeUnit){
            nDays = 1;
        }else{
            nDays = (endTime-startTime)/timeUnit;
            startingDate = Calendar.getInstance();
            // The first labelled day is nDays - 1 days before now, so the last day label is today.
            startingDate.setTimeInMillis(startingDate.getTimeInMillis() - ((nDays - 1) * 24*60*60*1000));
        }
        refreshCoords();
        invalidate();
    }

    /**
     * Retorna el temps inicial del grafic en mínuts
     * @return temps inicial en mínuts
     */
    public int getStartTime(){
        return this.startTime;
    }

    /**
     * Retorna el temps final del grafic en mínuts
     * @return temps final en mínuts
     */
    public int getEndTime(){
        return this.endTime;
    }

    /**
     * Allibera el bitmap usat, cal usar-lo abans d'anular el objecte.
     */
    public void recycle(){
        // Call this before discarding the view. Afterwards the bitmap must not be drawn again.
        if(this.bitmap != null)
            this.bitmap.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bitmap is rebuilt lazily after any refreshCoords has cleared it.
        if(this.bitmap == null)
            this.renderBitmap();

        if(this.bitmap != null)
            canvas.drawBitmap(this.bitmap, 0, 0, null);
    }

    private void render(Canvas canvas){
        int small_margin = Constants.dpiToPix(SMALL_MARGIN, this.getContext());
        int big_margin = Constants.dpiToPix(BIG_MARGIN, this.getContext());
        int yAxisSize = getYAxisSize();
        // In fullscreen portrait the drawing is rotated 90 degrees and shifted back into view, so
        // the chart is laid out in landscape on the swapped canvas_width and canvas_height.
        if(flip_canvas){
            canvas.save();
            canvas.rotate(90);
            canvas.translate(0, -canvas_height);
        }

        //Pintem el fons amb el color de fons
        canvas.drawColor(backgroundColor);

        //Pintem els eixos (simbolitzaran el 0)
        //eix X
        canvas.drawLine(small_margin, this.canvas_height-big_margin, canvas_width-small_margin, canvas_height-big_margin, axisPaint);
        //eix Y
        canvas.drawLine(big_margin, small_margin, big_margin, this.canvas_height-small_margin, axisPaint);

        //Linies verticals per cada marca de temps, amb l'escala del vent al costat
        int aux = (int)(maxWind/4f);
        int time0 = startTime;
        int timeUnit = 24*60;
        int time_aux = timeUnit;
        // Tick spacing is an eighth of the span, snapped to 15 minutes, or to 5 below that. For
        // 0..1440 this gives 180. With several days each tick is one day and starts at startTime.
        if(nDays == 1) {
            time_aux = (endTime - startTime) / 8;
            if (time_aux > 15) {
                time_aux = fesMultiple(time_aux, 15);
            } else {
                time_aux = fesMultiple(time_aux, 5);
            }
            // The first tick is the snapped multiple moved forward to lie at or after startTime. A
            // tick exactly one step past startTime is pulled back to startTime.
            time0 = fesMultiple(startTime, time_aux);
            if (time0 - time_aux == startTime)
                time0 = startTime;
            if (time0 < startTime)
                time0 += time_aux;
        }
        Number x, y;
        String txt;
        int j, time;
        // The first pass is at startTime, so the Y axis always gets its full-strength scale; the
        // ticks from time0 follow.
        for(time = startTime; time < endTime; time = time < time0 ? time0 : time + time_aux){
            x = getX(time) + big_margin;
            if(time != startTime)   canvas.drawLine(x.floatValue(), small_margin, x.floatValue(), this.canvas_height-big_margin+Constants.dpiToPix(5, this.getContext()), axisPaint);//A l'inici la linia coincideix amb l'eix Y
            for(j = 1; j <= 5; j++) {
                Number wind;
                // The labels sit at quarters of maxWind truncated to whole knots, with the top
                // label at maxWind itself. For maxWind 10 they read 2, 4, 6, 8 and 10.
                if(j < 5)   wind = j*aux;
                else        wind = maxWind;
                txt = String.valueOf(wind.intValue());
                textPaint.getTextBounds(txt, 0, txt.length(), bounds);
                y = canvas_height-big_margin - getY(wind.intValue());
                if(time == startTime)   canvas.drawText(txt, x.floatValue() - bounds.width() - Constants.dpiToPix(5, this.getContext()), y.floatValue() + bounds.height() / 2, textPaint);
                else                    canvas.drawText(txt, x.floatValue() - bounds.width() - Constants.dpiToPix(5, this.getContext()), y.floatValue() + bounds.height() / 2, fadeTextPaint);//Fora de l'inici el text queda atenuat
                canvas.drawLine(x.floatValue() - Constants.dpiToPix(5, this.getContext()), y.floatValue(), x.floatValue() + Constants.dpiToPix(5, this.getContext()), y.floatValue(), axisPaint);//Marca de l'escala del vent
            }
        }
        // endTime is never reached by the loop above, so its line and labels are drawn separately.
        time = endTime;
        x = getX(time) + big_margin;
        if(time != startTime)   canvas.drawLine(x.floatValue(), small_margin, x.floatValue(), this.canvas_height-big_margin+Constants.dpiToPix(5, this.getContext()), axisPaint);
        for(j = 1; j <= 5; j++) {
            Number wind;
            if(j < 5)   wind = j*aux;
            else        wind = maxWind;
            txt = String.valueOf(wind.intValue());
            textPaint.getTextBounds(txt, 0, txt.length(), bounds);
            y = canvas_height-big_margin - getY(wind.intValue());
            if(time == startTime)   canvas.drawText(txt, x.floatValue() - bounds.width() - Constants.dpiToPix(5, this.getContext()), y.floatValue() + bounds.height() / 2, textPaint);
            else                    canvas.drawText(txt, x.floatValue() - bounds.width() - Constants.dpiToPix(5, this.getContext()), y.floatValue() + bounds.height() / 2, fadeTextPaint);
            canvas.drawLine(x.floatValue() - Constants.dpiToPix(5, this.getContext()), y.floatValue(), x.floatValue() + Constants.dpiToPix(5, this.getContext()), y.floatValue(), axisPaint);
        }

        //Etiquetes de l'eix horitzontal: hores si es un sol dia, noms de dia si no
        time = time0;
        Calendar aux_cal = (Calendar)startingDate.clone();
        while(time < endTime){
            if(nDays == 1)  txt = Constants.timeToString(time);
            else            txt = Constants.getDayName(aux_cal.get(Calendar.DAY_OF_WEEK), this.getContext());
            textPaint.getTextBounds(txt, 0, txt.length(), bounds);
            y = canvas_height-big_margin + bounds.height() + Constants.dpiToPix(5, this.getContext());
            if(nDays == 1)  x = getX(time) + big_margin - bounds.width() / 2;
            else             x = getX(time+timeUnit/2) + big_margin - bounds.width() / 2;
            canvas.drawText(txt, x.floatValue(), y.floatValue(), textPaint);
            time+=time_aux;
            aux_cal.setTimeInMillis(aux_cal.getTimeInMillis()+timeUnit*60*1000);
        }
        if(nDays == 1) {
            time = endTime;
            txt = Constants.timeToString(time);
            textPaint.getTextBounds(txt, 0, txt.length(), bounds);
            y = canvas_height - big_margin + bounds.height() + Constants.dpiToPix(5, this.getContext());
            canvas.drawText(txt, getX(time) + big_margin - bounds.width() / 2, y.floatValue(), textPaint);
        }

        //Punts del grafic, amb l'origen a l'interseccio dels eixos
        canvas.save();
        // The origin moves to the axis intersection, so every y is negated to draw upward.
        canvas.translate(big_margin, canvas_height - big_margin);
        if(coords != null){
            Coordinate last = null;
            int nextXdir = 0;
            //Pinta les linees connectant un punt amb l'altre (del color d'estil windLinePaint o gustLinePaint segons sigui el punt del vent o de la ratxa respectivament).
            //A més pinta el punt del vent, el punt de la ratxa i si s'escau la fletxa de la dreacció del vent (de color d'estil dirPaint)
            for (int i = 0; i < coords.size(); i++) {
                Coordinate c = coords.get(i);
                if (last != null) {
                    if (c.x - last.x <= maxXSpace) {
                        if(last.yGust != -1 && c.yGust != -1) canvas.drawLine(last.x, -last.yGust, c.x, -c.yGust, gustLinePaint);
                        if(last.yWind != -1 && c.yWind != -1) canvas.drawLine(last.x, -last.yWind, c.x, -c.yWind, windLinePaint);
                    }
                }
                if(c.yGust != -1)   canvas.drawPoint(c.x, -c.yGust, gustPaint);
                if(c.yWind != -1)   canvas.drawPoint(c.x, -c.yWind, windPaint);
                // Arrows are at least 10 dp apart so that dense data does not overlap them. They
                // hang from the top of the Y axis.
                if(c.x >= nextXdir && c.direction != -1) {
                    canvas.save();
                    canvas.translate(c.x, -yAxisSize);
                    // Path rotation turns the arrow by the direction value in degrees.
                    canvas.rotate(c.direction);
                    canvas.drawPath(fletxa, dirPaint);
                    canvas.restore();
                    nextXdir = c.x + Constants.dpiToPix(10, this.getContext());
                }
                last = c;
            }
        }
        canvas.restore();

        // Matches the save made for the rotation at the start.
        if(flip_canvas){
            canvas.restore();
        }
    }

    /*
     * Renderitza la graf al bitmap
     */
    private void renderBitmap(){

        //Sense mides encara no es pot crear el bitmap
        if(width == 0 || height == 0)
            return;

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        this.render(c);
    }

    private void refreshCoords(){
        if(dades == null)   return;
        //Busquem la velocitat maxima dins el rang i el pas de temps mitja entre dades
        int avgTimeStep = 0;
        int nSteps = 0;
        int lastTime = -1;
        maxWind = 0;
        for(int i = 0; i < dades.getNDades(); i++) {
            DadesEstacio.Dada d = dades.get(i);
            if(lastTime != -1) {
                // Records older than the previous one are skipped here and below, so only a
                // strictly increasing time sequence is used. Duplicate times keep only their first
                // record.
                if (d.time < lastTime)  continue;
                // Steps under 5 minutes are left out of the average. The resulting step is never
                // below 5 and is 5 when no step was counted.
                if (d.time - lastTime >= 5) {
                    avgTimeStep += d.time - lastTime;
                    nSteps++;
                }
            }
            lastTime = d.time;
            if(startTime <= d.time && d.time <= endTime) {
                if (d.gust != null || d.wind != null) {
                    float aux;
                    if (d.gust == null)      aux = d.wind.floatValue();
                    else if (d.wind == null) aux = d.gust.floatValue();
                    else                     aux = Math.max(d.wind.floatValue(), d.gust.floatValue());
                    maxWind = Math.max(maxWind, aux);
                }
            }
        }
        // The scale never goes below MIN_WIND, so getY does not divide by zero after the first
        // refresh.
        maxWind = Math.max(maxWind, MIN_WIND);
        if(nSteps > 0)  avgTimeStep /= nSteps;
        else            avgTimeStep = 5;
        if(avgTimeStep < 5) avgTimeStep = 5;

        //Preparem les coordenades
        coords = new ArrayList<Coordinate>();
        lastTime = -1;
        for(int i = 0; i < dades.getNDades(); i++) {
            DadesEstacio.Dada d = dades.get(i);
            if(lastTime == -1 || d.time > lastTime) {
                lastTime = d.time;
                if (startTime <= d.time && d.time <= endTime) {
                    Coordinate c = new Coordinate();
                    c.x = getX(d.time);
                    if (d.wind == null)     c.yWind = -1;
                    else                    c.yWind = getY(d.wind.floatValue());
                    if (d.gust == null)     c.yGust = -1;
                    else                    c.yGust = getY(d.gust.floatValue());
                    if (d.direction == null)     c.direction = -1;
                    else                         c.direction = d.direction.intValue();

                    coords.add(c);
                }
            }
        }

        //Distancia maxima en pixels entre dos punts consecutius per unir-los amb una linia
        if(nDays==1)    maxXSpace = getX(avgTimeStep * 2) - getX(0);
        else            maxXSpace = getX(1440) - getX(0);

        // Clearing the bitmap makes the next onDraw render it again with the new coordinates.
        bitmap = null;
    }

    /**
     * Retorna el tamany de les abcisses del grafic
     * @return tamany del eix x
     */
    private int getXAxisSize(){
        return canvas_width-Constants.dpiToPix(BIG_MARGIN+SMALL_MARGIN, this.getContext());
    }

    /**
     * Retorna el tamany de les ordenades del grafic
     * @return tamany del eix y
     */
    private int getYAxisSize(){
        return canvas_height-Constants.dpiToPix(BIG_MARGIN+SMALL_MARGIN, this.getContext());
    }

    /**
     * Retorna la coordenada x pel temps donat.
     * @param time Mínuts del temps
     * @return Coordenada x
     */
    private int getX(int time){
        if(endTime == startTime)
            return getXAxisSize()/2;

        // Multiplying before dividing keeps integer precision. With a 1000 px axis and range
        // 0..1440, time 720 gives 500.
        return (getXAxisSize() * (time-startTime))/(endTime-startTime);
    }

    /**
     * Retorna el temps en mínuts a la coordenada x donada
     * @param x Coordenada x
     * @return Temps en mínuts
     */
    private int getTime(int x){
        if(endTime == startTime || getXAxisSize() == 0)
            return startTime;

        // Inverse of getX. It returns startTime when the axis has no width, avoiding a division by
        // zero.
        return ((endTime-startTime)*x)/getXAxisSize() + startTime;
    }

    /**
     * Computa la coordenada y donada la velocitat vent
     * @param wind Velocitat del vent en nuduts
     * @return Coordenada y
     */
    private int getY(float wind){
        // maxWind is 0 only before the first refreshCoords.
        if(maxWind == 0)
            return getYAxisSize()/2;
        return (int)((getYAxisSize() * wind)/maxWind);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // With no width constraint the view is made twice as wide as it is tall.
        if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            width = height*2;

        canvas_width = width;
        canvas_height = height;

        flip_canvas = false;
        // Width and height are swapped for drawing only, and the measured size stays unchanged.
        if(fullscreen && width < height){
            flip_canvas = true;
            canvas_width = height;
            canvas_height = width;
        }

        this.setMeasuredDimension(width, height);

        // Coordinates depend on the axis sizes, so they are recomputed after every measure.
        this.refreshCoords();
    }

    /**
     * Retorna el número mes cercá del número donat que és multiple del mòdul donat
     * @param n número adaptar
     * @param mod mòdul que utilitzar
     * @return El números més proper de N que conté el mòdul MOD. Retorna mínim el MOD per evitar retornar el 0
     * */
    private int fesMultiple(int n, int mod){
        // Rounds to the nearest multiple of mod, with halves rounding down, and never returns less
        // than mod. For mod 15, 22 becomes 15 and 23 becomes 30. For mod 5, 3 becomes 5.
        int aux = n % mod;
        int result;
        if(aux <= mod/2)    result = n - aux;
        else                result = n - (aux-mod);
        return result < mod ? mod : result;
    }
}
