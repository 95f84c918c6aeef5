/*
 * Draws a pie chart of integer counts on a TextView, with a column to its right holding a coloured
 * mark and a text label for each sector. initChart reads the width, height and disc side that
 * onMeasure stores, and all of these are zero before the first measurement. initChart parses the
 * counts, folds surplus sectors and labels into a final slot, and trims labels to the free width.
 * It then works out each sector's fraction, sweep angle and in-sector label position. onDraw only
 * paints what initChart prepared, or a single empty-colour disc when there is no usable data.
 */
package velvotix.app.cigarettemeter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

//TODO: remove deprecated methods use

public class VelvotixRoundChart extends TextView {
	/**
	 * In-sector labels sit at 0.65 of the radius from the centre.
	 */
	private static final float SECT_LBL_FROMCENTER_PERCENT = 0.65f;
	/**
	 * A sector gets an in-sector label only when its fraction is strictly above 0.07.
	 */
	private static final float SECT_MIN_PERCENT_FOR_LBL = 0.07f;
	
	/**
	 * Each label row takes labelHeight plus 2*DOPMARGIN pixels.
	 */
	private static final int DOPMARGIN = 4;
	private static final int COMPONENT_PADDING = 10; //external padding 
	
	private static final int LABEL_MIN_FIELDWIDTH = 25;
	private static final int SECT_LBL_FONTSIZE_IN_DP=12;
	private static final int LABEL_FONTSIZE_IN_DP=14;
	private static final int SECT_COLOR_MAX = 8;
	private static final boolean SHOW_PERCENT = true;
	
	/**
	 * These are pixel values, replaced in init by the dp constants converted for the screen
	 * density.
	 */
	private int SECT_LBL_FONTSIZE=16;
	private int LABEL_FONTSIZE=19;
	private int LBL_MARK_WIDTH=16;


	/**
	 * A null value means there is no data to chart, and onDraw then paints the empty disc.
	 */
	private int[] sector=null;
	private int[] sectColor;
	private int emptySectColor;
	private String[] label=null;
	private float[] sectAngle;
	private float[] sectPersent;
	private RectF[] lblMarks;
	private String[] sectLbl;
	private String lastLabel; //i.e. "OTHERS"
	private int width;
	private int height;
	private int roundSide;
	private int roundX;
	private int roundY;
	/**
	 * initChart only ever lowers this cap, never raises it, so a lowered value carries over to
	 * later calls.
	 */
	private int sectMaxN=SECT_COLOR_MAX;
	private int lblMaxN=1;
	private int lblSideStartX;
	private int labelsColor;
	private int labelHeight;
	private int[] sectLblX;
	private int sectLblY[];
	
	private Paint paintChart = new Paint();
	private Paint paintSectLbl = new Paint();
	private Paint paintLbl = new Paint();
	private RectF roundArea=null;
	
	public VelvotixRoundChart(Context context) {
		super(context);
		init(context);
	}

	public VelvotixRoundChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context){
		Resources res = context.getResources();
		
		DisplayMetrics metrics = res.getDisplayMetrics(); 
		// A density of 2.0 turns 12dp into 24px.
		SECT_LBL_FONTSIZE=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SECT_LBL_FONTSIZE_IN_DP, metrics);
		LABEL_FONTSIZE=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LABEL_FONTSIZE_IN_DP, metrics);
		LBL_MARK_WIDTH=LABEL_FONTSIZE;
		
		// Sector i is painted with sectColor[i]; the caps keep at most 8 sectors.
		sectColor=new int[SECT_COLOR_MAX];

		sectColor[0]=res.getColor(R.color.roundchart_sectcolor1);
		sectColor[1]=res.getColor(R.color.roundchart_sectcolor2);
		sectColor[2]=res.getColor(R.color.roundchart_sectcolor3);
		sectColor[3]=res.getColor(R.color.roundchart_sectcolor4);
		sectColor[4]=res.getColor(R.color.roundchart_sectcolor5);
		sectColor[5]=res.getColor(R.color.roundchart_sectcolor6);
		sectColor[6]=res.getColor(R.color.roundchart_sectcolor7);
		sectColor[7]=res.getColor(R.color.roundchart_sectcolor8);
		
		emptySectColor=res.getColor(R.color.roundchart_emptysector);
		labelsColor=res.getColor(R.color.roundchart_labelsColor);
		lastLabel = res.getString(R.string.roundchart_lastlabel);
	}

	
	public void initChart(String[] sectorString, String[] label){
		// roundArea is built before the input checks, so a rejected input still gets the empty
		// disc drawn.
		roundArea=new RectF(COMPONENT_PADDING,COMPONENT_PADDING,
				roundSide+COMPONENT_PADDING,roundSide+COMPONENT_PADDING);
		
		paintChart.setAntiAlias(true);
		paintChart.setStyle(Paint.Style.FILL);
		
		if(sectorString==null || sectorString.length<1 || label==null ||label.length<1 
							|| sectorString.length!=label.length){
			sector=null;			
			invalidate();
			return; 
		}
		
		/*check values*/
		int[] sectorInt=new int[sectorString.length];
		// If any count fails to parse, the error is reported to the tracker and the method returns
		// without invalidating, so the previous chart data stays.
		try{
			for(int i=0;i<sectorString.length;++i){
				sectorInt[i]=Integer.parseInt(sectorString[i]);
			}
		}catch (Exception e){
			String errMsg = "VelvotixRoundChart. initChart(...). Exception: "+e.getMessage();
			Tracker tracker = BaseApp.getGaTracker();
			tracker.send(MapBuilder.createException(errMsg, true)
		            .build()); // Construct and send the exception.
			
			return;
		}	
		
				
		Rect labelRect=new Rect();
			
		paintLbl.setColor(labelsColor);
		paintLbl.setAntiAlias(true);
		paintLbl.setTextSize(LABEL_FONTSIZE);
		// The first label's height is used as the height of every row.
		paintLbl.getTextBounds(label[0], 0, label[0].length(), labelRect);
		labelHeight=labelRect.height();
		
		// With height 200, labelHeight 14: (200-20)/(14+8)=8 rows. The two lines below make
		// lblMaxN and sectMaxN equal.
		lblMaxN=(height-2*COMPONENT_PADDING)/(labelHeight+2*DOPMARGIN);
		lblMaxN=(lblMaxN>sectMaxN)?sectMaxN:lblMaxN;
		sectMaxN=(sectMaxN>lblMaxN)?lblMaxN:sectMaxN;
		
		// With 10 counts and a cap of 8, indices 0..6 are kept and indices 7..9 are summed into
		// sector[7].
		if(sectorInt.length>sectMaxN){
			sector=new int[sectMaxN];
			int valueForOthers=0;
			for(int i=0;i<sectorInt.length;++i){
				if(i<sectMaxN-1){
					sector[i]=sectorInt[i];
				}else{
					valueForOthers+=sectorInt[i];					
				}
			}
			sector[sector.length-1]=valueForOthers;
		}else{
			sector=sectorInt;
		}
				
		sectAngle=new float[sector.length];
		sectPersent=new float[sector.length];
		
		sectLblX=new int[sector.length];
		sectLblY=new int[sector.length];
		sectLbl=new String[sector.length];
		
		paintSectLbl.setColor(Color.WHITE);
		paintSectLbl.setAntiAlias(true);
		paintSectLbl.setTextSize(SECT_LBL_FONTSIZE);
		
		//preparing labels array
		if(label.length>lblMaxN){
			this.label=new String[lblMaxN];
			for(int i=0;i<lblMaxN-1;++i){ //last cell for others
				this.label[i]=label[i];
			}
			
			this.label[lblMaxN-1]=lastLabel;
		}else{
			// The caller's array is used directly, so the cropping below writes into it.
			this.label=label;
		}
		
		lblSideStartX=roundSide+LBL_MARK_WIDTH;
		
		// Each mark is a square whose bottom sits just below the baseline onDraw uses for row i.
		lblMarks=new RectF[lblMaxN];
		for(int i=0;i<lblMaxN;++i){
			lblMarks[i]=new RectF(lblSideStartX,
					COMPONENT_PADDING+(i+1)*labelHeight + i*2*DOPMARGIN+DOPMARGIN/2-LBL_MARK_WIDTH,
					lblSideStartX+LBL_MARK_WIDTH,
					COMPONENT_PADDING+(i+1)*labelHeight + i*2*DOPMARGIN+DOPMARGIN/2+1);			
		}
		
		int maxLabelFieldWidth = this.width-(lblSideStartX+LBL_MARK_WIDTH+DOPMARGIN+COMPONENT_PADDING);
		// The field width is floored at 25px.
		maxLabelFieldWidth = maxLabelFieldWidth<LABEL_MIN_FIELDWIDTH?LABEL_MIN_FIELDWIDTH:maxLabelFieldWidth;
		
		//moving labels width to width limit
		Rect tmpRect = new Rect();
		String textCrop;
		int symbolWidth = 0;
		// The width of the first label's first character is used to guess how many characters fit.
		// An empty first label throws and leaves no guess (0), and setup goes on.
		try{
			paintLbl.getTextBounds(this.label[0], 0, 1, tmpRect);
		}catch (IndexOutOfBoundsException e){
			tmpRect.setEmpty();
		}
		
		symbolWidth = tmpRect.width();
		int cropAttempts=0;
		for(int i=0;i<this.label.length;++i){
			paintLbl.getTextBounds(this.label[i], 0, this.label[i].length(), tmpRect);
			int curWidth = tmpRect.width();
			int labelSize = this.label[i].length();
			
						
			if(curWidth>maxLabelFieldWidth){
				//let's cut the label
				int maxLongMaybe = (symbolWidth==0)?(maxLabelFieldWidth/1)
													:(maxLabelFieldWidth/symbolWidth); //to leftside												
				int cropSize = labelSize<=maxLongMaybe?labelSize-1:maxLongMaybe; 
								
				paintLbl.getTextBounds(this.label[i], 0, cropSize, tmpRect);
				curWidth = tmpRect.width();
				// The crop steps down until the text is narrower than the field, or steps up until
				// it reaches the field and then backs off by one.
				if(curWidth>maxLabelFieldWidth){
					do{
						cropSize--;
						cropAttempts++;
						paintLbl.getTextBounds(this.label[i], 0, cropSize, tmpRect);
						curWidth = tmpRect.width();
					}while(curWidth>=maxLabelFieldWidth);
				}else{
					while(curWidth<maxLabelFieldWidth){
						cropSize++;
						cropAttempts++;
						paintLbl.getTextBounds(this.label[i], 0, cropSize, tmpRect);
						curWidth = tmpRect.width();
					}
					cropSize--; //1 step back
				}
				
				// One more character is dropped to make room for the "..." suffix, and Math.max
				// keeps the end index from going negative.
				textCrop = this.label[i].substring(0,Math.max(cropSize-1,0))+"...";
				this.label[i]=textCrop;	
			}
			
			// cropAttempts is never reset between labels, so once it passes 50 a report is sent
			// after each remaining label.
			if(cropAttempts>50){
				Tracker tracker = BaseApp.getGaTracker();
				tracker.send(MapBuilder.createException("VelvotixRoundChart. initChart(...). Very long cycles on label length formated (>50)", false)
			            .build()); // Construct and send the exception.
			}
		}
		
		int sum=0;
		for(int i=0;i<sector.length;++i){
			sum+=sector[i];
		}
		// All counts zero: no fractions, and onDraw shows the single empty-colour disc.
		if(sum==0){
			sector=null;
			invalidate();
			return;
		}
		// Counts 3 and 1 give sum 4, fractions 0.75 and 0.25, and sweeps of 270 and 90 degrees.
		float tmp = (float)100/(float)sum;
		// On a Canvas, 0 degrees points to 3 o'clock and angles run clockwise, so 270 is 12
		// o'clock.
		float startAngle=270;
		for(int i=0;i<sector.length;++i){
			sectPersent[i]=(float)sector[i]*tmp/100;
			sectAngle[i]=sectPersent[i]*360;
			// Index 7 is never labelled; when 8 sectors exist, that slot holds the folded
			// remainder.
			if(sectPersent[i]>SECT_MIN_PERCENT_FOR_LBL && i!=SECT_COLOR_MAX-1){				
				if(SHOW_PERCENT){
					// A count of 3 out of 4 is shown as "3 (75%)".
					int persent = Math.round(sectPersent[i]*100);
					sectLbl[i]=sector[i]+" ("+persent+"%)";
				}else{
					sectLbl[i]=""+sector[i];
				}
				
				float lblDist=(float)roundSide/2 * SECT_LBL_FROMCENTER_PERCENT; 
				//label sits in the middle of the sector
				float lblAngle=startAngle + sectAngle[i]/2;
				float lblXDist = (float) (lblDist*Math.cos(Math.toRadians(lblAngle)));
				float lblYDist = (float) (lblDist*Math.sin(Math.toRadians(lblAngle)));
				
				paintSectLbl.getTextBounds(sectLbl[i], 0, sectLbl[i].length(), tmpRect);
				int txtHeight=tmpRect.height();
				int txtWidth=tmpRect.width();
				
				// The text is centred horizontally on the point, and the baseline is moved down by
				// half the text height.
				sectLblX[i]=(int) (roundX+lblXDist)-txtWidth/2;
				sectLblY[i]=(int) (roundY+lblYDist+txtHeight/2);
				
				// Both branches move startAngle forward by the full sweep.
				startAngle = lblAngle + sectAngle[i]/2;
			}else{
				sectLbl[i]="";
				sectLblX[i]=0;
				sectLblY[i]=0;
				startAngle +=sectAngle[i];
			}
		}
			
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(sector==null){
			// A null roundArea means initChart has never run, so nothing is drawn.
			if(roundArea!=null){ //not only 'null data', but and 'uninit object'
				paintChart.setColor(emptySectColor);						
				canvas.drawArc(roundArea,0, 360, true, paintChart);
			}
			
			return;
		}
		
		int j=0;
		float angle=270; // zero point is (12,00)
		while(j<sectAngle.length){
			paintChart.setColor(sectColor[j]);
			canvas.drawArc(roundArea,angle, sectAngle[j], true, paintChart);
			angle +=sectAngle[j];
			
			// The label mark is painted in the sector's colour, which is still set on paintChart.
			canvas.drawRect(lblMarks[j], paintChart);
			
			j++;
		}
		
		j=0;
		while(j<sectAngle.length){
			// Unlabelled sectors draw an empty string at 0,0, which shows nothing.
			canvas.drawText(sectLbl[j], sectLblX[j], sectLblY[j], paintSectLbl);
			j++;
		}
		
		
		j=0;
		while(j<label.length){
			canvas.drawText(label[j], lblSideStartX + LBL_MARK_WIDTH + DOPMARGIN, 
							COMPONENT_PADDING+(j+1)*labelHeight + j*2*DOPMARGIN, paintLbl);
			j++;
		}
	
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The sizes are taken from the specs whatever their mode is; the disc is a square as tall
		// as the view minus padding, centred at roundX, roundY.
		height = MeasureSpec.getSize(heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		roundSide=height-2*COMPONENT_PADDING;
		roundX=COMPONENT_PADDING + roundSide/2; 
		roundY=COMPONENT_PADDING + roundSide/2; 
		
		setMeasuredDimension(width, height);
	}
	
	
	
	
	
}
