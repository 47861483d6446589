/*
 * Timer observer for HideInfoSubscriber that keeps only the newest countdown in the activity's
 * hideInfoDisposable and, when it fires, closes the channel dialog and hides the track info view.
 */
package com.zenvaria.fairy.ui.live;

import io.reactivex.disposables.Disposable;

import com.zenvaria.support.request.observer.SimpleObserver;

class HideInfoTimerObserver extends SimpleObserver<Long> {
   final HideInfoSubscriber subscriber;

   HideInfoTimerObserver(HideInfoSubscriber subscriber) {
      this.subscriber = subscriber;
   }

   @Override
   public void onSubscribe(Disposable disposable) {
      // Disposing the previous timer means repeated hide events restart the 10 seconds instead of
      // stacking.
      Disposable previous = this.subscriber.activity.hideInfoDisposable;
      if (previous != null) {
         previous.dispose();
      }

      this.subscriber.activity.hideInfoDisposable = disposable;
   }

   @Override
   public void onComplete() {
      if (this.subscriber.activity.channelDialog != null && this.subscriber.activity.channelDialog.isShowing()) {
         this.subscriber.activity.channelDialog.dismiss();
      }

      // 4 is View.INVISIBLE, which keeps the view's layout space.
      this.subscriber.activity.trackInfoView.setVisibility(4);
   }
}
