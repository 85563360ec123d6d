/*
 * A square 3x3 pattern-lock view. Touches select circles, the ids of the selected circles are
 * collected as a digit string, and lines are drawn between them. ACTION_DOWN starts a pattern on a
 * hit circle, and ACTION_MOVE adds each newly crossed circle and links it to the previous one
 * through nextId. ACTION_UP clears the visual state and hands the digit string to the completed
 * listener. drawError can then replay that pattern in the error colour, blocking touches for 1500
 * ms before clearing it and calling the error listener.
 */
package com.torlevel.token.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torlevel.token.R;

public class GestureLockView extends View {
    private final String TAG = "GestureLockView";
    private int width,height;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so
     * drawError's delayed reset runs on that thread.
     */
    private Handler handler = new Handler();
    private boolean touchable = true;//touch点了之后如果还没有补完无法继续触发callback
    /**
     * One grid circle. defaultX/Y and selectedX/Y are the top-left corners of the two bitmaps, and
     * nextId chains to the following circle so drawSelf can walk the pattern.
     */
    class Point {
        int id, defaultX, defaultY, selectedX, selectedY,nextId;
        boolean selected,error;
        public Point(int id, int defaultX, int defaultY, int selectedX, int selectedY) {
            this.id = id;
            this.nextId = id;//下一个id默认是自己的Id
            this.defaultX = defaultX;
            this.defaultY = defaultY;
            this.selectedX = selectedX;
            this.selectedY = selectedY;
        }
        //是否有下一个点，如果有会划线(报错的时候)
        public boolean hasNextId(){
            return nextId != id;
        }
        public int getCenterX(){
            // selectedX/selectedY is the top-left corner of the selected bitmap, so the centre is
            // that corner plus its radius.
            return selectedX+selectedBitmapRadius;
        }
        public int getCenterY(){
            return selectedY+selectedBitmapRadius;
        }
        /**
         * Hit test against the selected bitmap's square. The strict comparisons mean a touch
         * exactly on its edge does not count.
         */
        public boolean isInRange(int x, int y){
            boolean isInRangeX = x > selectedX && x < (selectedX + selectedBitmapDiameter);
            boolean isInRangeY = y > selectedY && y < (selectedY + selectedBitmapDiameter);
            return  isInRangeX && isInRangeY;
        }
    }
    public interface OnDrawCompletedListener{
        void onDrawCompleted(String password);
    }
    public interface OnDrawErrorCompletedListener{
        void onDrawErrorCompleted();
    }
    //9个圆点
    private Point[] points = new Point[9];
    //画笔
    private Paint paint;
    //周围的灰圈有大有小，但是选中后具体比较小的那个
    private Bitmap defaultBitmap,selectedBitmap,errorBitmap;
    //公式简单变形一下就知道是index的实现思路，不明白空间位置关系变成索引关系的看看矩阵论吧，二维数组
    /**
     * 0 1 2
     * 3 4 5
     * 6 7 8
     */
    private StringBuffer lockPass = new StringBuffer();
    /**
     * lineX/lineY are the finger position for the trailing line, and -1 in either means no
     * trailing line. lineY starts at -1, so nothing trails before the first move.
     */
    private int lineX;
    private int lineY = -1;
    private int defaultBitmapRadius;
    private int selectedBitmapRadius , selectedBitmapDiameter;
    private OnDrawCompletedListener drawCompletedListener;
    private OnDrawErrorCompletedListener drawErrorCompletedListener;
    /**
     * The bitmaps are decoded first because their radii feed initPoints. This initPoints call runs
     * with width 0, so onMeasure replaces the positions later.
     */
    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.point_lock_normal);
        defaultBitmapRadius = defaultBitmap.getWidth()/2;
        selectedBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.point_lock_selected);
        selectedBitmapDiameter = selectedBitmap.getWidth();
        selectedBitmapRadius = selectedBitmapDiameter/2;
        errorBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.point_lock_error);
        initPaint();
        //绘制定位圆点
        initPoints(points);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //强制宽高一致
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        //位子不能在这里就确定了，这些东西在init执行时都还是0
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // The measured size that super.onMeasure has just set; the points are placed once it is known.
        if(width!=0&&height!=0){
            initPoints(points);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSelf(canvas);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // While the error pattern shows, its digits and points are left as they are.
                if(!touchable){return false;}
                // Only the digit string is cleared here. Selection flags and nextId links were
                // already cleared by reset on the previous ACTION_UP.
                lockPass.setLength(0);
                boolean isInPoint = false;
                for(Point point : points){
                    if(point.isInRange(x,y)){
                        point.selected = true;
                        lockPass.append(point.id);
                        isInPoint = true;
                        break;
                    }
                }
                // Returning false for a down outside every circle means the view gets no further
                // events of that gesture, so a pattern cannot start between circles.
                if(!isInPoint||!touchable){return false;}
                // Because onMeasure makes height equal width, this rectangle covers the whole
                // view.
                invalidate(0, height-width,width,height);
                break;
            case MotionEvent.ACTION_MOVE:
                lineX = x;
                lineY = y;
                for(Point point : points){
                    // The selected check lets each circle enter the pattern once, so a pattern has
                    // at most nine digits.
                    if(point.isInRange(x,y)&&!point.selected){
                        point.selected = true;
                        //给上一个id设置下一个id
                        int length = lockPass.length();
                        // Links the previous circle to this one. For example, with lockPass "04"
                        // and the finger entering circle 8, points[4].nextId becomes 8 and
                        // lockPass becomes "048".
                        if(lockPass.length()>0){
                            char charLastId = lockPass.charAt(length-1);
                            // Ids 0 to 8 are single digits, so each id takes exactly one char of
                            // lockPass.
                            int lastId = charLastId - '0';//char会被转ascii
                            points[lastId].nextId = point.id;
                        }
                        lockPass.append(point.id);
                        break;
                    }
                }
                invalidate(0, height-width,width,height);
                break;
            case MotionEvent.ACTION_UP:
                //id的顺序改变用于连线的路线改变，这里将顺序返回原样。
                reset();
                invalidate();

                String pwd = lockPass.toString();
                if(null!=drawCompletedListener){
                    drawCompletedListener.onDrawCompleted(pwd);
                }
                return false;
        }
        invalidate();
        return true;
    }
    private void initPaint(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAlpha(180);
        paint.setStrokeWidth(25);
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(getResources().getColor(R.color.point_true));
    }
    private void changePaintColor(boolean correctColor){
        if(correctColor){
            paint.setColor(getResources().getColor(R.color.point_true));
        }else{
            paint.setColor(getResources().getColor(R.color.point_false));
        }
    }
    /**
     * For example, with width 600, a selected diameter of 120 and a default diameter of 160: side
     * = (600-360)/4 = 60 and the step is 180. The selected corners are then at x 60, 240 and 420,
     * and the first default corner is at 60+60-80 = 40, which centres the larger default bitmap on
     * the same point.
     */
    private void initPoints(Point[] points){
        //三个公式，用于计算空间布局
        int side = (width-3*selectedBitmapDiameter)/4;//两边的间隔
        int rowDistance = side+selectedBitmapDiameter;//X轴间隔
        int columnDistance = side+selectedBitmapDiameter;//Y轴间隔
        int defaultFirstLeftY = side + selectedBitmapRadius - defaultBitmapRadius;
        int defaultFirstLeftX = side + selectedBitmapRadius - defaultBitmapRadius;
        int firstLeftY = side;
        int firstLeftX = side;
        //循环的计算，用于算出9个圆点的位子
        for(int i=0;i<points.length;i++){
            // Indices 3 and 6 begin a new row: x returns to the left edge and y moves down one
            // step.
            if(i== 3 || i == 6){//第一个Y轴距离
                firstLeftX = side;
                defaultFirstLeftX = side + selectedBitmapRadius - defaultBitmapRadius;
                defaultFirstLeftY+=columnDistance;//第二个就加column的距离
                firstLeftY+=columnDistance;
            }
            //defaultX相较于X轴距离要减去一个半径而selected因为书的那个长宽，就不需要
            points[i] = new Point(i,defaultFirstLeftX,defaultFirstLeftY,firstLeftX,firstLeftY);//第一个圈到第四个圈，第一个圈到第七个圈之间的间隔是column的距离
            firstLeftX+=rowDistance;
            defaultFirstLeftX+=rowDistance;
        }
    }
    /**
     * Also restores the normal line colour. It runs on ACTION_UP and when the error display times
     * out.
     */
    private void reset(){
        for(Point point : points){
            point.selected = false;
            point.error = false;
            point.nextId = point.id;
        }
        lineY = -1;
        lineX = -1;
        changePaintColor(true);
    }
    /**
     * Lines are drawn before bitmaps so the circles cover the line ends. The walk starts at the
     * first digit and follows nextId until a point links to itself. After reset every point links
     * to itself, so no lines appear even though lockPass still has digits.
     */
    private void drawSelf(Canvas canvas){
        //先画线
        if(lockPass.length()>0){
            char charFirstId = lockPass.charAt(0);
            Point start = points[charFirstId-'0'];
            while(start.hasNextId()){
                Point end = points[start.nextId];
                canvas.drawLine(start.getCenterX(),start.getCenterY(),end.getCenterX(),end.getCenterY(),paint);
                start = end;
            }
            // The trailing line runs from the last linked point to the finger.
            if(lineX!=-1&&lineY!=-1){
                canvas.drawLine(start.getCenterX(),start.getCenterY(),lineX,lineY,paint);
            }
        }
        //再画圆点
        for(Point p : points){
            canvas.drawBitmap(defaultBitmap,p.defaultX,p.defaultY,null);
            // The error bitmap takes precedence over the selected one.
            if(p.error){
                canvas.drawBitmap(errorBitmap,p.selectedX,p.selectedY,null);
            }else if(p.selected){
                canvas.drawBitmap(selectedBitmap,p.selectedX,p.selectedY,null);
            }
        }
    }
    public void setOnDrawCompletedListener(OnDrawCompletedListener drawCompletedListener) {
        this.drawCompletedListener = drawCompletedListener;
    }
    public void setOnDrawErrorCompletedListener(OnDrawErrorCompletedListener drawErrorCompletedListener) {
        this.drawErrorCompletedListener = drawErrorCompletedListener;
    }
    /**
     * Works from lockPass, which after ACTION_UP still holds the reported pattern. It rebuilds the
     * links, marks each listed point as an error and draws them in the point_false colour. Touch
     * stays blocked until the runnable 1500 ms later resets the view, re-enables touch and calls
     * the error listener.
     */
    public void drawError(){
        touchable = false;
        changePaintColor(false);
        for(int i=0;i<lockPass.length();i++){
            char charId = lockPass.charAt(i);
            int id = charId-'0';
            points[id].error = true;
            // The last digit keeps nextId equal to its own id, which ends the chain for drawSelf.
            if(i+1<lockPass.length()){
                points[id].nextId = lockPass.charAt(i+1)-'0';
            }
        }
        invalidate();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reset();
                invalidate();
                touchable = true;
                if(null!=drawErrorCompletedListener){
                    drawErrorCompletedListener.onDrawErrorCompleted();
                }
            }
        }, 1500);
    }
    /**
     * Only clears touchable. In this class it is set back to true only by the runnable that
     * drawError posts.
     */
    public void error(){
        touchable = false;
    }
}
