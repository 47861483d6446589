/*
 * Reacts to visibility events for the live player's info overlay. A hide event starts a 10-second
 * main-thread timer whose HideInfoTimerObserver hides the overlay; any other event disposes the
 * pending timer held in the activity.
 */
package com.zenvaria.fairy.ui.live;

import com.zenvaria.bll.rxevents.VisibilityEvent;
import com.zenvaria.support.rxbus.SubscriptionTracker;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import app.schedule.Schedulers;

class HideInfoSubscriber extends SubscriptionTracker<VisibilityEvent>.TrackingSubscriber<VisibilityEvent> {
   final LiveActivity activity;

   HideInfoSubscriber(LiveActivity activity, SubscriptionTracker tracker) {
      // Qualified superclass constructor call, needed because TrackingSubscriber is an inner class
      // of SubscriptionTracker.
      tracker.super();
      this.activity = activity;
   }

   @Override
   public void onValue(VisibilityEvent newEvent) {
      if (newEvent.isHide()) {
         Observable.timer(10000L, TimeUnit.MILLISECONDS)
                 .observeOn(Schedulers.mainThread())
                 .subscribe(new HideInfoTimerObserver(this));
      } else {
         Disposable disposable = this.activity.hideInfoDisposable;
         if (disposable != null) {
            disposable.dispose();
         }
      }

   }
}
