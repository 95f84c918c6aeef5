package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Calendar;

public class VelvotixChart extends TextView {
	private static final float AXIS_X_LBL_WIDTHCOEF = 1.2f; // Показывать каждую четвертую подпись если ширина подписи по оси Х больше чем ширина полосы умноженная на коэффициент.
	private static final int AXIS_X_ZEBRA_HEIGHT = 8; // Высота зебры на оси Х
	private static final int AXIS_LBL_FONTSIZE_IN_DP = 12; // Размер шрифта по оси в DP
    private static final int AXIS_Y_MAXPOINTS = 10; // Максимальное количество точек по оси Y
    private static final int AXIS_Y_MINLIMITVAL = 2; // Минимальное максимальное значение на оси
    private static final int AXIS_Y_POINTS_LINE_WIDTH = 2; // Ширина линии оси.
    private static final int AXIS_Y_POINTS_WIDTH = 10; // Ширина точек на оси Y
    private static final int BAR_LINE_WIDTH = 2; // Ширина линии бара
    private static final int BAR_PAINT_CORNER = 1; // Закругленные углы у бара
    private static final int COMPONENT_PADDING = 4; // Внутренний отступ со всех сторон
	private static final int DOPMARGIN = 3; //Дополнительные места для отрисовки элементов внутри основных, тесные элементы
    private int color_bar_bg; // Цвет фона бара
    private int color_bar_border; // Цвет бордера бара
    private int color_axis_points; // Цвет точек на графике
    private int color_axis_labels; // Цвет текста на графике
    private int color_chartgrid; //Цвет сетки графика
    private int color_currtime_line; //Цвет линии для текущего времени
    private int color_ma; //Цвет линии скользящей средней
	
// Общие данные для всех учавствующие в построении графика
	private int width, height;
	private int AXIS_LBL_FONTSIZE = 16; // Размер шрифта подписей, по умолчанию размер 16, впоследствии будет высчитываться
    private int[] data = null; // Данные
    private String axisY_lbl[]; // Данные для оси Y в приведенном размере, если 100000 = 100k.
	private String axisX_lbl[] = null; // Лейблы для оси X
	private String testSubLabel = "Test SubLabel"; //Находим главную высоту чтобы правильно рассчитить высоту для размещения на одну строку.
	private ArrayList<String> subLabel = new ArrayList<String>(); // Лейблы для групп
	private int subLabelPoints[] = null; //Номер группы для каждой точки, по нему точки объединяются под одним лейблом.
	private int axisYStep = 1; // Шаг по оси Y
	private int axisXlblPeriod = 1; //Через сколько показывать лейблы по оси X
	private int axisXLblWidth;
	private int axisXLblHeight;
	private int axisXSubLblHeight;
	private int axisXpointsStartY;
	private int axisYLblWidth;
	private int axisYLblHeight;
	private int axispointsStartY;
    private int chartHeight;
	private int chartStartX;
    private float barStepHeight; // Шаг бара по высоте
    private float barStepWidth; // Шаг бара по ширине
	private int currTimeBar = -1; //Бар для текущего времени
	private float MAPoints[] = null; //Точки для скольщящей средней
    private CornerPathEffect cornerChart = new CornerPathEffect(BAR_PAINT_CORNER);
    private int periodId;
    private Paint paintChart = new Paint();
    private Paint paintLbl = new Paint();
    private Paint paintAxis = new Paint();
    private Paint paintChartGrid = new Paint(); // Фоновое заполнение сетки в бару
    private Paint paintMA = new Paint(); // Параметры для линии скользящей средней
    private Paint paintCL = new Paint(); // Параметры для линии текущего времени
    private Path bars = null; // Path для бара графика, бары соединены в одном path'e
	private Path axisGrid = null; // Path для сетки осей, за границыбара
	private Path chartGrid = null; // Path для заполнения пространства под барами
	private Path pathMA = null; // Path для скользящей средней
	private Path pathCL = null; // Path для линии текущего времени
	private Path zebra = null;
    
	public VelvotixChart(Context context) {
		super(context);
		init(context);
	}

	public VelvotixChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * Rewrites axisX_lbl in place, which is the caller's own array, and fills subLabel with one
	 * entry per group. subLabelPoints gets the group number of each label, starting at 1. The
	 * format is chosen by the length of the first label only: 5 is "MM.DD", 8 is "MM.DD HH", 7
	 * with a space at index 5 is "MM.DD" plus a weekday digit, and any other 7 is a year, a
	 * separator and a month.
	 */
	private void formatedXLbl()
	{
		if (axisX_lbl[0].length()==5) // Если подписи заданы в виде MM.DD - дни
		{
			int prevMonth, currDay, lblMonth;
			prevMonth = 0;
			currDay = 0;
			if (periodId==7) currDay = Calendar.getInstance().get(Calendar.DATE);
			int cntPoints = 0; // Количество точек
				// One try covers the whole day loop, so a bad label stops formatting of the labels
				// after it. The hour branch catches per label and goes on.
				try
				{
					for (int i=0;i<axisX_lbl.length;i++)
					{
						lblMonth = Integer.parseInt(axisX_lbl[i].substring(0, 2));
						String fmtLbl = BaseActivity.getMonthName(lblMonth);
						if (lblMonth!=prevMonth)
						{
							subLabel.add(fmtLbl);
							cntPoints++;
						}
						prevMonth = lblMonth;
						subLabelPoints[i] = cntPoints;
						int dayLbl = Integer.parseInt(axisX_lbl[i].substring(3));
						if (periodId==7 && dayLbl == currDay) currTimeBar = i;
						fmtLbl = Integer.toString(dayLbl);
						axisX_lbl[i] = fmtLbl;
					}
				} catch (Exception e)
				{
					String str_err = "VelvotixChart. formatedXLbl(...). Days. Exception: "+e.getMessage();
					BaseApp.getGaTracker().send(MapBuilder.createException(str_err, true).build());
				}
		} else  if (axisX_lbl[0].length()==8) // Если подписи заданы в виде MM.DD HH - часы
		{
			int prevHH, lblHH;
			prevHH = 0;
			int cntPoints = 0; // Количество точек
			// Zero-padded so it matches the two-digit hour in the label, e.g. 7 becomes "07".
			String currHH = "";
			if (periodId == 1 || periodId == 0) {
				currHH = Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
				if (currHH.length() < 2) currHH = "0" + currHH;
			}
				for (int i=0;i<axisX_lbl.length;i++)
				{
					try
					{
						String fmtLbl = axisX_lbl[i].substring(6);
						if ((periodId == 1 ||
								periodId == 0) && fmtLbl.equals(currHH)) currTimeBar = i;
						// lblHH holds the day part (chars 3-4), so hours are grouped by day.
						lblHH = Integer.parseInt(axisX_lbl[i].substring(3, 5));
						if (lblHH!=prevHH)
						{
							String monthName = BaseActivity.getMonthName(axisX_lbl[i].substring(0, 2));
							subLabel.add(lblHH+" "+monthName);
							cntPoints++;
						}
						prevHH = lblHH;
						subLabelPoints[i] = cntPoints;
							fmtLbl = fmtLbl+":00";
						axisX_lbl[i] = fmtLbl;
					} catch (Exception e)
					{
						String str_err = "VelvotixChart. formatedXLbl(...). Hours. Exception: "+e.getMessage();
						BaseApp.getGaTracker().send(MapBuilder.createException(str_err, true).build());
					}
				}
		} else if (axisX_lbl[0].length() == 7)
		{
			if (axisX_lbl[0].substring(5,6).equals(" "))
			{
				int currDDayWeek = -1; // Номер текущего дня
				// DAY_OF_WEEK - 1 gives 0 for Sunday through 6 for Saturday, the same scale as the
				// weekday digit.
				if (periodId==4) currDDayWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1;
				String startMM = axisX_lbl[0].substring(0, 2);
				String startDD = axisX_lbl[0].substring(3, 5);
				int seekStart = Integer.parseInt(axisX_lbl[0].substring(6));
				String fmtLbl;
				int cntPoints = 0; // Количество точек
				int nowDay = BaseActivity.startWeekDay;
				int nowEndDay;
				// A group ends on the day before startWeekDay: 6 when weeks start at 0, otherwise
				// 0.
				if (nowDay==0) nowEndDay = 6;
					else nowEndDay = 0;
				for (int i=0;i<axisX_lbl.length;i++)
				{
					int nowSeek = Integer.parseInt(axisX_lbl[i].substring(6));
					if (periodId==4 && nowSeek == currDDayWeek) {currTimeBar = i;}
					// A new group starts at startWeekDay or at the first label, so a partial first
					// week still gets its own group.
					if (nowSeek == nowDay || i==0)
					{
						startMM = axisX_lbl[i].substring(0, 2);
						startDD = axisX_lbl[i].substring(3, 5);
						seekStart = nowSeek;
						cntPoints++;
					}
			        if (nowSeek == nowEndDay || i == axisX_lbl.length-1)
			        {
                        try {
                            // A one-day group gets "5 Month". Otherwise it gets "start-end", with
                            // the leading zero of each day removed by parseInt.
                            if (nowSeek == seekStart)
                                fmtLbl = Integer.parseInt(startDD) + " " + BaseActivity.getMonthName(startMM);
                            else
                                fmtLbl = Integer.parseInt(startDD) + " " + BaseActivity.getMonthName(startMM) + "-" + Integer.parseInt(axisX_lbl[i].substring(3, 5)) + " " + BaseActivity.getMonthName(axisX_lbl[i].substring(0, 2));
                            subLabel.add(fmtLbl);
                        } catch (Exception e)
                        {
                            String str_err = "VelvotixChart. formatedXLbl(...). Week. Exception: "+e.getMessage();
                            BaseApp.getGaTracker().send(MapBuilder.createException(str_err, true).build());
                        }
			        }
					fmtLbl = BaseActivity.getWeekName(nowSeek);
					axisX_lbl[i] = fmtLbl;
			        subLabelPoints[i] = cntPoints;
				}
			} else
			{
				String prevYear, currYear, fmtLbl;
				prevYear = "";
				int cntPoints = 0; // Количество точек
					for (int i=0;i<axisX_lbl.length;i++)
					{
						fmtLbl = axisX_lbl[i].substring(5);
						currYear = axisX_lbl[i].substring(0, 4);
						if (!currYear.equals(prevYear))
						{
							subLabel.add(currYear);
							cntPoints++;
						}
						prevYear = currYear;
						subLabelPoints[i] = cntPoints;
						axisX_lbl[i] = BaseActivity.getMonthName(fmtLbl);
					}
			}
			
		} else BaseApp.getGaTracker().send(MapBuilder.createException("VelvotixChart. formatedXLbl(...). Неизвестная строка для разбора", true).build());
	}
	
	/**
	 * Counts decimal digits, e.g. 345 gives 3. Zero and negative values give 0.
	 */
	private int getDecimalNumber(int val)
	{
		int dec = 0;
		while (val>=1)
		{
			val = val/10;
			dec++;
		}
		return dec;
	}
	
	/**
	 * Values under 10000 stay plain. 10000 gives "10k". 2500000 gives "2M", because the division
	 * truncates.
	 */
	private String getFormatedYLbl(int val)
	{
		String x = "";
		if (val > 9999 && val < 1000000)
		{
			val = val/1000;
			x = "k";
		} else if (val > 999999)
		{
			val = val/1000000;
			x = "M";
		}
		return Integer.toString(val)+x;
	}
	
	/**
	 * Rounds up to a multiple of step, e.g. 37 with step 5 gives 40.
	 */
	private int getRoundX(int val, int step)
	{
		// d=s*ceil(x/s)
		return step*(int)Math.ceil((double)val/(double)step);
	}
    
    private void init(Context context) {
    	Resources res = context.getResources();
    	// 12 dp converted to pixels, e.g. 24 px at density 2.0.
    	AXIS_LBL_FONTSIZE = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                         AXIS_LBL_FONTSIZE_IN_DP, res.getDisplayMetrics());
    	color_bar_bg = res.getColor(R.color.alvakoschart_bar_bg);
    	color_bar_border = res.getColor(R.color.alvakoschart_bar_border);
    	color_axis_points = res.getColor(R.color.alvakoschart_axis_points);
    	color_axis_labels = res.getColor(R.color.alvakoschart_axis_labels);
    	color_chartgrid = res.getColor(R.color.alvakoschart_chartgrid);
    	color_ma = res.getColor(R.color.alvakoschart_ma);
    	color_currtime_line = res.getColor(R.color.alvakoschart_currtime_line);
    }

	/**
	 * Trailing average over up to maPeriod values. The first points average fewer, e.g. data
	 * 2,4,6,8 with period 3 gives 2,3,4,6. No line is drawn for 3 points or fewer, when the
	 * current bar is among the first three, or when all data is zero.
	 */
	private void initMAPoints(int maPeriod)
	{
		if (data.length>3 && (currTimeBar > 2 || currTimeBar<0))
		{
			this.MAPoints = new float[data.length];
			int sum;
			int cnt;
			int sumAll = 0;
			for (int i=0;i<data.length;i++)
			{
				cnt = 0;
				sum = 0;
				do
				{
					sum = sum+data[i-cnt];
					cnt++;
				} while (cnt<maPeriod && cnt<=i);
				this.MAPoints[i] = ((float)sum/(float)cnt);
				sumAll = sumAll+data[i];
			}
			if (sumAll==0) {
				this.MAPoints=null;
			}
		} else
		{
			this.MAPoints = null;
		}
	}
	
    /**
     * Инициализация данных под отрисовку
     * @param proportion - Значения баров
     * @param lbl - Лейблы для оси X
     */
	public void initChart(String proportion[], String lbl[], int maPeriod, int periodId, boolean useTime)
    {
    	// On bad input the previous chart is kept and only an analytics exception is sent.
    	if (proportion==null || proportion.length<1 || lbl==null || lbl.length<1 || proportion.length!=lbl.length)
    	{
			BaseApp.getGaTracker().send(MapBuilder.createException("VelvotixChart. initChart(...). Несоответствие входных данных", false).build());
    		return;
    	}
		int[] data = new int[proportion.length];
		try
		{
			for (int i=0;i<proportion.length;i++) data[i]=Integer.parseInt(proportion[i]);
		} catch (Exception e)
		{
			String str_err = "VelvotixChart. initChart(...). Exception: "+e.getMessage();
			BaseApp.getGaTracker().send(MapBuilder.createException(str_err, true).build());
			return;
		}
		this.subLabel.clear();
		this.data = data;
		this.periodId = periodId;
		this.axisX_lbl = lbl;
		this.subLabelPoints = new int[axisX_lbl.length];
		this.currTimeBar = -1;
		// The average line of an earlier chart goes; a new one is built below if this one has it.
		this.pathMA = null;
		// Получаем максимальное число для данного набра данных.
    	int maxData = data[0];
    	for (int i=1;i<data.length;i++)
    	{
    		if (data[i]>maxData) maxData = data[i];
    	}
    	// Находим целое/округленное значение для максимальной точки
    	this.axisYStep = 1;
    	// A maximum below 2 (all zeros, or one cigarette) is raised to 2 so the scale never
    	// divides by zero. Maxima from 2 to 10 keep step 1.
    	if (maxData<AXIS_Y_MINLIMITVAL) maxData = AXIS_Y_MINLIMITVAL;
    		else
    		{
    			if (maxData>AXIS_Y_MAXPOINTS)
	    		{
    				// Turns the maximum into a round axis. maxData 37 has 2 digits, so the base
    				// step is 10^0 = 1; 37 is over 2*10 but within 5*10, so the step becomes 5,
    				// the top becomes 40 and the axis has 9 labels (0..40). A maximum of exactly
    				// 10 * base keeps the base step.
    				int maxStep = maxData;
    				int mk = getDecimalNumber(maxStep)-2;
    				maxStep = (int) Math.pow(10, mk);
    				if (maxData!=(maxStep*AXIS_Y_MAXPOINTS)) // Если максимальный элемент не равен шагу X количеству точек, иначе он не трогается.
    				{
		    			if (maxData<=(maxStep*2*AXIS_Y_MAXPOINTS)) {maxStep = maxStep*2;} else
			    		if (maxData<=(maxStep*5*AXIS_Y_MAXPOINTS)) {maxStep = maxStep*5;} else
				    	maxStep = maxStep*10;
	    			}
	    			maxData = getRoundX(maxData, maxStep);
	    			axisYStep = maxStep;
	    		}
    		}
    	// Приводим все подписи к appr (Approximately)
    	this.axisY_lbl = new String[maxData/axisYStep + 1];
    	axisY_lbl[0] = "0";
    	for (int i=1;i<axisY_lbl.length;i++)
    	{
    		axisY_lbl[i] = getFormatedYLbl(i*axisYStep);
    	}
		// Must run before the X labels are measured, because it replaces them with their short
		// forms.
		if (useTime==true) formatedXLbl(); // Приводим в нужный формат подписи оси X если указано что некоторые подписи надо привести к времени
		Rect rect = new Rect();
    	// Находим размер шрифта на точках
		paintLbl.setColor(color_axis_labels);
		paintLbl.setAntiAlias(true);
		paintLbl.setTextSize(this.AXIS_LBL_FONTSIZE);
		paintLbl.getTextBounds(axisY_lbl[axisY_lbl.length-1], 0, axisY_lbl[axisY_lbl.length-1].length(), rect);
		axisYLblWidth = rect.width();
		axisYLblHeight = rect.height();
		// Находим размер системных значений для оси X тем самым у нас уже главная высота подписей
        String maxLblX = axisX_lbl[axisX_lbl.length-1];
        if (maxLblX.length()<2) maxLblX = maxLblX+"0";
		paintLbl.getTextBounds(maxLblX, 0, maxLblX.length(), rect);
        axisXLblHeight = rect.height();
        axisXLblWidth = rect.width();
        // testSubLabel is measured only for its height, so a single row of sub-labels fits.
        paintLbl.getTextBounds(testSubLabel, 0, testSubLabel.length(), rect);
        axisXSubLblHeight = rect.height();
    	// Шаг по X
    	this.barStepWidth = (this.width-COMPONENT_PADDING*2-9-axisYLblWidth-AXIS_Y_POINTS_WIDTH)/data.length;
        this.chartHeight = this.height-COMPONENT_PADDING*2-axisXLblHeight-AXIS_X_ZEBRA_HEIGHT-12-axisXSubLblHeight;
    	// Шаг по Y
    	this.barStepHeight = (float)chartHeight/(float)maxData;
    	// Если подписи слишком велики и их невозможно показать вместе надо использовать период
    	if (axisXLblWidth>barStepWidth*AXIS_X_LBL_WIDTHCOEF)
    	{
    		axisXlblPeriod = 4;
    	} else if (axisXLblWidth>(barStepWidth/2f))
    	{
    		axisXlblPeriod = 2;
    	} else axisXlblPeriod = 1;
		paintChart.setAntiAlias(true);
		paintChart.setPathEffect(cornerChart);
		paintChart.setStrokeWidth(BAR_LINE_WIDTH);
		paintAxis.setAntiAlias(true);
		paintAxis.setColor(color_axis_points);
		paintAxis.setStrokeWidth(AXIS_Y_POINTS_LINE_WIDTH);
		paintChartGrid.setColor(this.color_chartgrid);
		paintChartGrid.setStyle(Paint.Style.FILL);
		if (maPeriod>2)
		{
			paintMA.setAntiAlias(true);
			paintMA.setColor(this.color_ma);
			paintMA.setStyle(Paint.Style.STROKE);
			// The corner radius is two bar widths, so the average line is smoothed on the scale of
			// the bars.
			paintMA.setPathEffect(new CornerPathEffect((int)barStepWidth*2));
			paintMA.setStrokeWidth(3);
			initMAPoints(maPeriod);
		}
		int axisStartX = axisYLblWidth+DOPMARGIN+COMPONENT_PADDING;
		chartStartX = axisStartX+AXIS_Y_POINTS_WIDTH+BAR_LINE_WIDTH;
		axispointsStartY = this.height-COMPONENT_PADDING-axisXLblHeight-AXIS_X_ZEBRA_HEIGHT-9-axisXSubLblHeight;
        axisXpointsStartY = axispointsStartY+axisXLblHeight+3*2+AXIS_X_ZEBRA_HEIGHT;
		axisGrid = new Path();
		chartGrid = new Path();
		zebra = new Path();
		for (int i=0;i<axisY_lbl.length;i++)
		{
			axisGrid.moveTo(axisStartX, axispointsStartY-(int)(axisYStep*barStepHeight*i));
			int lineX = 0;
			// Level 0 is the baseline across all bars. The other levels are only short ticks
			// beside the Y labels.
			if (i==0)
			{
				lineX = (int)(chartStartX+barStepWidth*data.length);
			} else
			{
				lineX = axisStartX+AXIS_Y_POINTS_WIDTH;
			}
			axisGrid.lineTo(lineX, axispointsStartY-(int)(axisYStep*barStepHeight*i));
			// At the top level the path drops down to the zebra bottom, which draws the Y axis
			// line.
			if (i==axisY_lbl.length-1) {
				axisGrid.lineTo(lineX, axispointsStartY+AXIS_X_ZEBRA_HEIGHT);
			}
			if (axisY_lbl.length>2) // Если есть линии для заполнения пространства под барами цветом
				if (i>0 && i%2==0) // INDEX 2,4,6...
				{
					chartGrid.moveTo(lineX, axispointsStartY-(int)(axisYStep*barStepHeight*i));
					chartGrid.lineTo(chartStartX+barStepWidth*data.length, axispointsStartY-(int)(axisYStep*barStepHeight*i));
					chartGrid.lineTo(chartStartX+barStepWidth*data.length, axispointsStartY-(int)(axisYStep*barStepHeight*(i-1)));
					chartGrid.lineTo(lineX, axispointsStartY-(int)(axisYStep*barStepHeight*(i-1)));
					chartGrid.close();
				}
		}
		// A period longer than the data by 2 or more has no point to start the line from.
		if (MAPoints!=null && maPeriod>2 && maPeriod-2<MAPoints.length)
		{
			this.pathMA = new Path();
			// The average line starts at index maPeriod-2 and continues only up to the current
			// bar, when there is one.
			pathMA.moveTo(chartStartX+barStepWidth*(maPeriod-2)+barStepWidth/2f, axispointsStartY-barStepHeight*MAPoints[maPeriod-2]);
		}
		bars = new Path();
        for (int i=0;i<data.length;i++)
        {
            // Zero values add no bar. The axis ticks below are still drawn for every index.
            if (this.data[i]>0)
            {
				bars.moveTo(chartStartX+barStepWidth*i, axispointsStartY-(int)(barStepHeight*data[i]));
				bars.lineTo(chartStartX+barStepWidth*(i+1), axispointsStartY-(int)(barStepHeight*data[i]));
				bars.lineTo(chartStartX+barStepWidth*(i+1), axispointsStartY);
				bars.lineTo(chartStartX+barStepWidth*i, axispointsStartY);
				bars.close();
            }
			axisGrid.moveTo(chartStartX+barStepWidth*(i+1), axispointsStartY);
			axisGrid.lineTo(chartStartX+barStepWidth*(i+1), axispointsStartY+AXIS_X_ZEBRA_HEIGHT);
			if (i==data.length-1) {
                // Последний получается выходящий линиями за рамки
				axisGrid.lineTo(axisStartX+AXIS_Y_POINTS_WIDTH, axispointsStartY+AXIS_X_ZEBRA_HEIGHT);
				axisGrid.moveTo(chartStartX+barStepWidth*(i+1), axisXpointsStartY+axisXLblHeight+3*2);
				axisGrid.lineTo(axisStartX+AXIS_Y_POINTS_WIDTH, axisXpointsStartY+axisXLblHeight+3*2);
				axisGrid.lineTo(axisStartX+AXIS_Y_POINTS_WIDTH, axisXpointsStartY);
				axisGrid.lineTo(chartStartX+barStepWidth*(i+1), axisXpointsStartY);
			}
            if (i>0 && subLabelPoints!=null)
            {
            	// A vertical divider is drawn wherever the group number changes, plus one at the
            	// right edge.
            	if (subLabelPoints[i]!=subLabelPoints[i-1])
            	{
            		axisGrid.moveTo(chartStartX+barStepWidth*(i), axisXpointsStartY);
            		axisGrid.lineTo(chartStartX+barStepWidth*(i), axisXpointsStartY+axisXLblHeight+3*2);
            	}
            	if (i==data.length-1) {
            		axisGrid.moveTo(chartStartX+barStepWidth*(i+1), axisXpointsStartY);
            		axisGrid.lineTo(chartStartX+barStepWidth*(i+1), axisXpointsStartY+axisXLblHeight+3*2);
            	}
            }
            if (i%2==0) // INDEX 0,2,4...
            {
            	zebra.moveTo(chartStartX+barStepWidth*(i+1), axispointsStartY);
            	zebra.lineTo(chartStartX+barStepWidth*(i+1), axispointsStartY+AXIS_X_ZEBRA_HEIGHT);
            	// Even bars get a filled zebra cell, shifted 1 px to the left.
            	zebra.lineTo(chartStartX-1+barStepWidth*i, axispointsStartY+AXIS_X_ZEBRA_HEIGHT);
            	zebra.lineTo(chartStartX-1+barStepWidth*i, axispointsStartY);
            	zebra.close();
            }
			
			// Линия скользящей средней
			if (MAPoints!=null && maPeriod>2 && i>maPeriod-2 && (i<=currTimeBar || currTimeBar<0)) {
				pathMA.lineTo(chartStartX+barStepWidth*i, axispointsStartY-barStepHeight*MAPoints[i]-1);
			}
        }
        if (currTimeBar >= 0) {
			paintCL.setColor(color_currtime_line);
			paintCL.setStyle(Paint.Style.STROKE);
			paintCL.setStrokeWidth(1);
			pathCL = new Path();
			// Vertical line at the right edge of the current bar, from below the X labels to the
			// top padding.
			pathCL.moveTo(chartStartX+barStepWidth*(currTimeBar+1), axispointsStartY+AXIS_X_ZEBRA_HEIGHT+axisXLblHeight+3);
			pathCL.lineTo(chartStartX+barStepWidth*(currTimeBar+1), COMPONENT_PADDING-1);
		}
		invalidate();
    }
    
    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    	// bars stays null until initChart has passed validation once, so nothing but the text view
    	// is drawn before that.
    	if (bars!=null)
    	{
			// Drawing order matters: stripes first, then the bar fill, then the border over the
			// same path, then the axes on top.
			canvas.drawPath(chartGrid, paintChartGrid);
			// BAR
			paintChart.setColor(color_bar_bg);
			paintChart.setStyle(Paint.Style.FILL);
			canvas.drawPath(bars, paintChart);
	        paintChart.setColor(color_bar_border);
	        paintChart.setStyle(Paint.Style.STROKE);
			canvas.drawPath(bars, paintChart);
			// AXIS POINTS
			paintAxis.setStyle(Paint.Style.STROKE);
			canvas.drawPath(axisGrid, paintAxis);
			paintAxis.setStyle(Paint.Style.FILL);
			canvas.drawPath(zebra, paintAxis);
			// CURR TIME
			if (currTimeBar >= 0) {
				canvas.drawPath(pathCL, paintCL);
			}
        	// Подписи Y
        	for (int i=0;i<axisY_lbl.length;i++)
        	{
        		canvas.drawText(axisY_lbl[i], COMPONENT_PADDING, axispointsStartY-(i*axisYStep*barStepHeight)+axisYLblHeight/2, paintLbl);
        	}
			// Скользящая средняя
			if (MAPoints!=null && pathMA!=null) {
				canvas.drawPath(pathMA, paintMA);
			}
        	// Подписи X
			int subLabelCnt = 0; // Количество точек для оси
			int subLabelCurr = 0; // Текущий индекс массива для subLabel
			Rect rect = new Rect();
    		for (int i=0;i<axisX_lbl.length;i++)
    		{
    			if (i%axisXlblPeriod==0)
    			{
					paintLbl.getTextBounds(axisX_lbl[i], 0, axisX_lbl[i].length(), rect);
					float cntWidth = rect.width();
					// Centres each label on its bar.
					canvas.drawText(axisX_lbl[i], chartStartX+barStepWidth*i - cntWidth/2f + barStepWidth/2f - BAR_LINE_WIDTH/2, axispointsStartY+DOPMARGIN+axisXLblHeight+AXIS_X_ZEBRA_HEIGHT, paintLbl);
    			}
            	if (i>0 && subLabelPoints!=null)
            	{
            		// subLabelCnt counts the bars since the last group change. The label is
            		// centred over that span and skipped when it is wider than the span.
            		subLabelCnt++;
            		// Если поменялась цифра значит надо рисовать, если для нее есть лейбл
            		if ((subLabelPoints[i]!=subLabelPoints[i-1] || i==data.length-1) && subLabelCurr<this.subLabel.size())
            		{
            			String subLbl = this.subLabel.get(subLabelCurr);
            			paintLbl.getTextBounds(subLbl, 0, subLbl.length(), rect);
            			float lblWidth = rect.width();
            			int byOne = 0;
            			// The last bar counts itself, so the final group's span includes it.
            			if (i==data.length-1) byOne = 1;
            			float barWidth = barStepWidth*(subLabelCnt+byOne);
            			if (lblWidth<barWidth)
            			{
                			canvas.drawText(subLbl, chartStartX + barStepWidth*(i+byOne)-barWidth/2f - lblWidth/2f, axisXpointsStartY+axisXSubLblHeight+DOPMARGIN-1, paintLbl); // -1 это фикс для тех размеров которые не получается определить.
            			}
                		subLabelCurr++;
                		subLabelCnt = 0;
            		}
            	}
    		}
    	}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// The spec sizes are taken as given for any mode, and they are kept for the layout in
    	// initChart.
    	height = View.MeasureSpec.getSize(heightMeasureSpec);
	    width = View.MeasureSpec.getSize(widthMeasureSpec);
	    setMeasuredDimension(width, height);
    }
}
