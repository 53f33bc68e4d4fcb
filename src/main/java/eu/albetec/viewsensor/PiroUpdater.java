/*
 * Runnable that schedules a redraw of the CanvasView held in Cv, which must be set before run.
 */
package eu.albetec.viewsensor;

class PiroUpdater implements Runnable
{
@Override
public void run()
{
Cv.postInvalidate();
}
CanvasView Cv;
}
