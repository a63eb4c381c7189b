/*
 * Connects a PlayerControlView to player events, scrub gestures, button clicks and popup
 * dismissal, and acts on the view's player. Player events call refresh methods on the view. A
 * scrub updates the position text while it moves and seeks when it ends. Clicks are matched by
 * identity against the view's buttons and turned into player commands, each guarded by its command
 * check. The hide callbacks are removed while the user interacts and reset afterwards.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.media3.ui.PlayerControlView;

public final class PlayerControlListener implements PlayerListener, ScrubListener, View.OnClickListener, PopupWindow.OnDismissListener {
   public final PlayerControlView playerView;

   public PlayerControlListener(PlayerControlView playerView) {
      this.playerView = playerView;
   }

   @Override
   public final void onEvents(PlayerEvents events) {
      // Each block calls one view method when the event set holds any listed code. Several blocks
      // can run for one set, in the order written. 13 appears in all eight blocks, so a set
      // containing it runs all of them.
      if (events.containsAny(new int[]{4, 5, 13})) {
         this.playerView.m();
      }

      if (events.containsAny(new int[]{4, 5, 7, 13})) {
         this.playerView.o();
      }

      if (events.containsAny(new int[]{8, 13})) {
         this.playerView.p();
      }

      if (events.containsAny(new int[]{9, 13})) {
         this.playerView.r();
      }

      if (events.containsAny(new int[]{8, 9, 11, 0, 16, 17, 13})) {
         this.playerView.l();
      }

      if (events.containsAny(new int[]{11, 0, 13})) {
         this.playerView.s();
      }

      if (events.containsAny(new int[]{12, 13})) {
         this.playerView.n();
      }

      if (events.containsAny(new int[]{2, 13})) {
         this.playerView.t();
      }

   }

   @Override
   public final void onScrubMove(long position) {
      TextView positionView = this.playerView.O;
      if (positionView != null) {
         // Constants.formatTime turns the scrub position into the displayed text; this is skipped
         // when the text view is absent.
         positionView.setText(Constants.formatTime(this.playerView.Q, this.playerView.R, position));
      }

   }

   @Override
   public final void onScrubStart(long position) {
      // The flag stays set for the whole scrub and is cleared at stop, even when the scrub is
      // canceled.
      this.playerView.z0 = true;
      TextView positionView = this.playerView.O;
      if (positionView != null) {
         positionView.setText(Constants.formatTime(this.playerView.Q, this.playerView.R, position));
      }

      // Hide callbacks are kept off during the scrub and reset in onScrubStop.
      this.playerView.c.removeHideCallbacks();
   }

   @Override
   public final void onScrubStop(long position, boolean canceled) {
      this.playerView.z0 = false;
      // A canceled scrub or a missing player leaves the playback position unchanged.
      if (!canceled) {
         Lock player = this.playerView.s0;
         if (player != null) {
            // The y0 flag chooses between a position across the whole timeline and a seek within
            // the current item.
            if (this.playerView.y0) {
               SeekablePlayer seekable = (SeekablePlayer)player;
               if (seekable.isCommandAvailable(17) && seekable.isCommandAvailable(10)) {
                  // Map the position across the windows of the whole timeline.
                  Timeline timeline = ((BackgroundPlayer)seekable).getCurrentTimeline();
                  int windowCount = timeline.getWindowCount();
                  long positionMs = position;
                  int windowIndex = 0;

                  // The window durations are subtracted until the position falls inside one
                  // window. For example, with windows of 30000 and 45000 ms, 50000 ms seeks to
                  // window 1 at 20000 ms.
                  while(true) {
                     long windowDurationMs = Constants.usToMs(timeline.getWindow(windowIndex, this.playerView.T, 0L).durationUs);
                     if (positionMs >= windowDurationMs) {
                        if (windowIndex != windowCount - 1) {
                           positionMs -= windowDurationMs;
                           ++windowIndex;
                           continue;
                        }

                        // Past the end of the last window the position is clamped to that window's
                        // duration: 90000 ms with the windows above seeks to window 1 at 45000 ms.
                        positionMs = windowDurationMs;
                     }

                     seekable.seekTo(windowIndex, positionMs, false);
                     break;
                  }
               }
            } else {
               SeekablePlayer seekable = (SeekablePlayer)player;
               if (seekable.isCommandAvailable(5)) {
                  seekable.seekToPosition(5, position);
               }
            }

            // Runs whenever a player exists and the scrub was not canceled, whether or not a seek
            // command was available.
            this.playerView.o();
         }
      }

      this.playerView.c.resetHideCallbacks();
   }

   @Override
   public final void onClick(View view) {
      PlayerControlView playerView = this.playerView;
      ImageView fullScreenButton = playerView.H;
      View settingsButton = playerView.M;
      View playbackSpeedButton = playerView.L;
      View audioTrackButton = playerView.K;
      ControlsLayoutManager controller = playerView.c;
      Lock player = playerView.s0;
      if (player != null) {
         // Every click with a player first resets the hide callbacks; clicks with no player do
         // nothing.
         controller.resetHideCallbacks();
         if (playerView.y == view) {
            SeekablePlayer seekable = (SeekablePlayer)player;
            if (seekable.isCommandAvailable(9)) {
               seekable.seekToNext();
            }
         } else if (playerView.x == view) {
            SeekablePlayer seekable = (SeekablePlayer)player;
            if (seekable.isCommandAvailable(7)) {
               seekable.seekToPrevious();
            }
         } else if (playerView.A == view) {
            // Seeking forward is skipped while the playback state is 4.
            if (((BackgroundPlayer)player).getPlaybackState() != 4) {
               SeekablePlayer seekable = (SeekablePlayer)player;
               if (seekable.isCommandAvailable(12)) {
                  seekable.seekForward();
               }
            }
         } else if (playerView.B == view) {
            SeekablePlayer seekable = (SeekablePlayer)player;
            if (seekable.isCommandAvailable(11)) {
               seekable.seekBack();
            }
         } else if (playerView.z == view) {
            // Constants.shouldShowPlayButton, with the view's x0 value, chooses between the play
            // and the pause action.
            if (Constants.shouldShowPlayButton(player, playerView.x0)) {
               Constants.handlePlayButtonAction(player);
            } else {
               Constants.handlePauseButtonAction(player);
            }
         } else if (playerView.E == view) {
            if (((SeekablePlayer)player).isCommandAvailable(15)) {
               BackgroundPlayer backgroundPlayer = (BackgroundPlayer)player;
               // The application thread is checked before the repeat mode is changed.
               backgroundPlayer.verifyApplicationThread();
               backgroundPlayer.setRepeatMode(ApkStore.getNextRepeatMode(backgroundPlayer.repeatMode, playerView.C0));
            }
         } else if (playerView.F == view) {
            if (((SeekablePlayer)player).isCommandAvailable(14)) {
               BackgroundPlayer backgroundPlayer = (BackgroundPlayer)player;
               backgroundPlayer.verifyApplicationThread();
               // Toggles shuffle relative to the player's current setting.
               backgroundPlayer.setShuffleModeEnabled(!backgroundPlayer.shuffleModeEnabled);
            }
         } else if (audioTrackButton == view) {
            // These four buttons remove the hide callbacks that were just reset, then pass a view
            // field and the clicked button to e; onDismiss may restore the callbacks.
            controller.removeHideCallbacks();
            playerView.e(playerView.q, audioTrackButton);
         } else if (playbackSpeedButton == view) {
            controller.removeHideCallbacks();
            playerView.e(playerView.r, playbackSpeedButton);
         } else if (settingsButton == view) {
            controller.removeHideCallbacks();
            playerView.e(playerView.t, settingsButton);
         } else if (fullScreenButton == view) {
            controller.removeHideCallbacks();
            playerView.e(playerView.s, fullScreenButton);
         }
      }

   }

   @Override
   public final void onDismiss() {
      // The hide callbacks are reset only when the view's I0 flag is set.
      if (this.playerView.I0) {
         this.playerView.c.resetHideCallbacks();
      }

   }
}
