package unnamed;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.ParcelableVolumeInfo;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.os.ResultReceiver;

import androidx.media3.common.StreamKey;
import androidx.media3.container.XmpData;
import androidx.media3.exoplayer.scheduler.Requirements;
import androidx.media3.extractor.metadata.flac.PictureFrame;
import androidx.media3.extractor.metadata.id3.PrivFrame;
import androidx.media3.extractor.metadata.id3.TextInformationFrame;
import androidx.media3.extractor.metadata.id3.UrlLinkFrame;
import androidx.media3.extractor.metadata.mp4.SmtaMetadataEntry;
import androidx.media3.extractor.metadata.scte35.PrivateCommand;
import androidx.media3.extractor.metadata.scte35.SpliceInsertCommand;
import androidx.media3.extractor.metadata.scte35.SpliceNullCommand;
import androidx.media3.extractor.metadata.scte35.SpliceScheduleCommand;
import androidx.media3.extractor.metadata.scte35.TimeSignalCommand;
import androidx.media3.extractor.metadata.vorbis.VorbisComment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.zzaj;
import com.google.android.gms.common.stats.WakeLockEvent;
import com.google.android.material.datepicker.RangeDateSelector;
import com.google.android.material.datepicker.SingleDateSelector;
import com.google.android.material.internal.ParcelableSparseBooleanArray;
import com.google.android.material.internal.ParcelableSparseIntArray;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

/**
 * One Creator serves many Parcelable types, and kind picks which one both methods build. The two
 * switches must keep the same kind-to-type mapping, or an array would be created for a different
 * type than the one read. Every kind outside 0–28 falls through to Feature.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int i) {
        this.kind = i;
    }

    /**
     * Returns an array of length i, typed for kind; any unmatched kind yields Feature[].
     */
    @Override
    public final Object[] newArray(int i) {
        switch (this.kind) {
            case 0:
                return new ParcelableSparseBooleanArray[i];
            case 1:
                return new ParcelableSparseIntArray[i];
            case 2:
                return new ParcelableVolumeInfo[i];
            case 3:
                return new PictureFrame[i];
            case 4:
                return new PlaybackStateCompat[i];
            case 5:
                return new PrivFrame[i];
            case 6:
                return new PrivateCommand[i];
            case 7:
                return new RangeDateSelector[i];
            case 8:
                return new RatingCompat[i];
            case 9:
                return new Requirements[i];
            case 10:
                return new ResultReceiver[i];
            case 11:
                return new SingleDateSelector[i];
            case 12:
                return new SmtaMetadataEntry[i];
            case 13:
                return new SpliceInsertCommand[i];
            case 14:
                return new SpliceNullCommand[i];
            case 15:
                return new SpliceScheduleCommand[i];
            case 16:
                return new StreamKey[i];
            case 17:
                return new TextInformationFrame[i];
            case 18:
                return new TimeSignalCommand[i];
            case 19:
                return new UrlLinkFrame[i];
            case 20:
                return new VorbisComment[i];
            case 21:
                return new androidx.media3.extractor.metadata.flac.VorbisComment[i];
            case 22:
                return new XmpData[i];
            case 23:
                return new WakeLockEvent[i];
            case 24:
                return new Scope[i];
            case 25:
                return new RootTelemetryConfiguration[i];
            case 26:
                return new zzaj[i];
            case 27:
                return new Status[i];
            case 28:
                return new ConnectionResult[i];
            default:
                return new Feature[i];
        }
    }

    /**
     * Each case reads values in exactly the order the writer of that type put them; swapping two
     * reads shifts every later value.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Only kind 16 assigns this and breaks out of the switch; every other case returns
        // directly, so the final return is reached only for StreamKey.
        StreamKey streamKey;
        switch (this.kind) {
            case 0:
                // Layout is the count, then the whole key array, then the whole value array, not
                // interleaved pairs. A negative count fails on the array allocation. Example:
                // count 2, keys {3, 7}, values {true, false} puts 3→true and 7→false.
                int booleanCount = parcel.readInt();
                ParcelableSparseBooleanArray parcelableSparseBooleanArray = new ParcelableSparseBooleanArray(booleanCount);
                int[] booleanKeys = new int[booleanCount];
                boolean[] booleanValues = new boolean[booleanCount];
                // readIntArray and readBooleanArray fill arrays already sized from the count, so
                // that size must agree with the length stored in the parcel.
                parcel.readIntArray(booleanKeys);
                parcel.readBooleanArray(booleanValues);
                for (int index = 0; index < booleanCount; index++) {
                    parcelableSparseBooleanArray.put(booleanKeys[index], booleanValues[index]);
                }
                return parcelableSparseBooleanArray;
            case 1:
                // Same layout as the boolean case: count, all keys, then all int values.
                int intCount = parcel.readInt();
                ParcelableSparseIntArray parcelableSparseIntArray = new ParcelableSparseIntArray(intCount);
                int[] intKeys = new int[intCount];
                int[] intValues = new int[intCount];
                parcel.readIntArray(intKeys);
                parcel.readIntArray(intValues);
                for (int index = 0; index < intCount; index++) {
                    parcelableSparseIntArray.put(intKeys[index], intValues[index]);
                }
                return parcelableSparseIntArray;
            case 2:
                ParcelableVolumeInfo parcelableVolumeInfo = new ParcelableVolumeInfo();
                // Five ints, read in this fixed order into c, f, g, p and d.
                parcelableVolumeInfo.c = parcel.readInt();
                parcelableVolumeInfo.f = parcel.readInt();
                parcelableVolumeInfo.g = parcel.readInt();
                parcelableVolumeInfo.p = parcel.readInt();
                parcelableVolumeInfo.d = parcel.readInt();
                return parcelableVolumeInfo;
            case 3:
                return new PictureFrame(parcel);
            case 4:
                return new PlaybackStateCompat(parcel);
            case 5:
                return new PrivFrame(parcel);
            case 6:
                return new PrivateCommand(parcel);
            case 7:
                // All four fields are cleared, but only d and f come from the parcel; g and p stay
                // null. Each Long may be read back as null when the writer stored null.
                RangeDateSelector rangeDateSelector = new RangeDateSelector();
                rangeDateSelector.d = null;
                rangeDateSelector.f = null;
                rangeDateSelector.g = null;
                rangeDateSelector.p = null;
                rangeDateSelector.d = (Long) parcel.readValue(Long.class.getClassLoader());
                rangeDateSelector.f = (Long) parcel.readValue(Long.class.getClassLoader());
                return rangeDateSelector;
            case 8:
                // Style is read before the value, matching the constructor's argument order.
                int ratingStyle = parcel.readInt();
                float ratingValue = parcel.readFloat();
                return new RatingCompat(ratingStyle, ratingValue);
            case 9:
                int requirementFlags = parcel.readInt();
                return new Requirements(requirementFlags);
            case 10:
                ResultReceiver resultReceiver = new ResultReceiver();
                ResultCallback resultCallback = null;
                // A null binder leaves c null, so the receiver has no callback.
                IBinder binder = parcel.readStrongBinder();
                int constantValue = BuildConstants.value;
                if (binder != null) {
                    // When the binder lives in this process, queryLocalInterface hands back the
                    // local object and calls go to it directly; otherwise calls go through a proxy
                    // holding the remote binder.
                    IInterface localInterface = binder.queryLocalInterface(ResultCallback.DESCRIPTOR);
                    if (localInterface != null && localInterface instanceof ResultCallback) {
                        resultCallback = (ResultCallback) localInterface;
                    } else {
                        ResultCallbackProxy resultCallbackProxy = new ResultCallbackProxy();
                        resultCallback = resultCallbackProxy;
                        resultCallbackProxy.remote = binder;
                    }
                }
                resultReceiver.c = resultCallback;
                return resultReceiver;
            case 11:
                SingleDateSelector singleDateSelector = new SingleDateSelector();
                singleDateSelector.c = (Long) parcel.readValue(Long.class.getClassLoader());
                return singleDateSelector;
            case 12:
                return new SmtaMetadataEntry(parcel);
            case 13:
                return new SpliceInsertCommand(parcel);
            case 14:
                // Reads nothing from the parcel; this command carries no fields.
                return new SpliceNullCommand();
            case 15:
                return new SpliceScheduleCommand(parcel);
            case 16:
                streamKey = new StreamKey(parcel);
                break;
            case 17:
                // getClass() acts as a null check: a null id or a null value array throws
                // NullPointerException here. The description alone may be null.
                String frameId = parcel.readString();
                frameId.getClass();
                String frameDescription = parcel.readString();
                String[] frameValues = parcel.createStringArray();
                frameValues.getClass();
                ImmutableList valueList = ImmutableList.u(frameValues);
                return new TextInformationFrame(frameId, frameDescription, valueList);
            case 18:
                // Two longs in this order; the constructor takes them in the same order.
                long ptsTime = parcel.readLong();
                long playbackPositionUs = parcel.readLong();
                return new TimeSignalCommand(ptsTime, playbackPositionUs);
            case 19:
                return new UrlLinkFrame(parcel);
            case 20:
                return new VorbisComment(parcel);
            case 21:
                return new androidx.media3.extractor.metadata.flac.VorbisComment(parcel);
            case 22:
                return new XmpData(parcel);
            case 23:
                // From here on, each object is a block: readHeader returns the offset where the
                // block ends, and fields are read by id until that offset. The (char) cast keeps
                // the low 16 bits of each header as the field id. Because fields are matched by
                // id, their order in the parcel does not matter, and a field that never appears
                // keeps the default set below.
                int wakeLockEnd = ParcelReader.readHeader(parcel);
                int versionCode = 0;
                int eventType = 0;
                int wakeLockType = 0;
                int deviceState = 0;
                String wakeLockName = null;
                String secondaryWakeLockName = null;
                ArrayList<String> callingPackages = null;
                String hostPackage = null;
                String codePackage = null;
                String extraInfo = null;
                long timeMillis = 0;
                long elapsedRealtime = 0;
                long timeout = 0;
                float beginPowerPercentage = 0.0f;
                boolean extraFlag = false;
                // Ids with no case go to skipUnknownField so that reading continues at the next
                // header.
                while (parcel.dataPosition() < wakeLockEnd) {
                    int wakeLockHeader = parcel.readInt();
                    switch ((char) wakeLockHeader) {
                        case 1:
                            versionCode = ParcelReader.readIntField(parcel, wakeLockHeader);
                            break;
                        case 2:
                            // The size stated in the header must fit a long (8 bytes); floats use
                            // 4.
                            ParcelReader.checkFieldSize(parcel, wakeLockHeader, 8);
                            timeMillis = parcel.readLong();
                            break;
                        case 4:
                            wakeLockName = ParcelReader.readStringField(parcel, wakeLockHeader);
                            break;
                        case 5:
                            wakeLockType = ParcelReader.readIntField(parcel, wakeLockHeader);
                            break;
                        case 6:
                            // A size of 0 means no list was written, and callingPackages stays
                            // null.
                            int listSize = ParcelReader.readFieldSize(parcel, wakeLockHeader);
                            int dataPosition = parcel.dataPosition();
                            if (listSize != 0) {
                                callingPackages = parcel.createStringArrayList();
                                // Jumps to the start of the list plus its stated size, so the next
                                // header is read at the right place whatever createStringArrayList
                                // consumed. Example: a list starting at 100 with size 40 resumes
                                // at 140.
                                parcel.setDataPosition(dataPosition + listSize);
                                break;
                            } else {
                                callingPackages = null;
                                break;
                            }
                        case 8:
                            ParcelReader.checkFieldSize(parcel, wakeLockHeader, 8);
                            elapsedRealtime = parcel.readLong();
                            break;
                        case 10:
                            hostPackage = ParcelReader.readStringField(parcel, wakeLockHeader);
                            break;
                        case 11:
                            eventType = ParcelReader.readIntField(parcel, wakeLockHeader);
                            break;
                        case 12:
                            secondaryWakeLockName = ParcelReader.readStringField(parcel, wakeLockHeader);
                            break;
                        case 13:
                            codePackage = ParcelReader.readStringField(parcel, wakeLockHeader);
                            break;
                        case 14:
                            deviceState = ParcelReader.readIntField(parcel, wakeLockHeader);
                            break;
                        case 15:
                            ParcelReader.checkFieldSize(parcel, wakeLockHeader, 4);
                            beginPowerPercentage = parcel.readFloat();
                            break;
                        case 16:
                            ParcelReader.checkFieldSize(parcel, wakeLockHeader, 8);
                            timeout = parcel.readLong();
                            break;
                        case 17:
                            extraInfo = ParcelReader.readStringField(parcel, wakeLockHeader);
                            break;
                        case 18:
                            extraFlag = ParcelReader.readBooleanField(parcel, wakeLockHeader);
                            break;
                        default:
                            ParcelReader.skipUnknownField(parcel, wakeLockHeader);
                            break;
                    }
                }
                // Runs once the loop has reached the block's end offset.
                ParcelReader.validateEnd(parcel, wakeLockEnd);
                // Constructor order differs from field-id order: elapsedRealtime is id 8 but is
                // passed eighth, after id 12.
                return new WakeLockEvent(versionCode, timeMillis, eventType, wakeLockName, wakeLockType, callingPackages, secondaryWakeLockName, elapsedRealtime, deviceState, hostPackage, codePackage, beginPowerPercentage, timeout, extraInfo, extraFlag);
            case 24:
                // Field 1 is the version int and field 2 the scope string; a missing string stays
                // null.
                int scopeEnd = ParcelReader.readHeader(parcel);
                String scopeUri = null;
                int scopeVersion = 0;
                while (parcel.dataPosition() < scopeEnd) {
                    int scopeHeader = parcel.readInt();
                    char scopeFieldId = (char) scopeHeader;
                    if (scopeFieldId != 1) {
                        if (scopeFieldId != 2) {
                            ParcelReader.skipUnknownField(parcel, scopeHeader);
                        } else {
                            scopeUri = ParcelReader.readStringField(parcel, scopeHeader);
                        }
                    } else {
                        scopeVersion = ParcelReader.readIntField(parcel, scopeHeader);
                    }
                }
                ParcelReader.validateEnd(parcel, scopeEnd);
                return new Scope(scopeUri, scopeVersion);
            case 25:
                // Ids 1–5 map to version, two booleans, batch period and max invocations. The
                // constructor takes them in that id order.
                int telemetryEnd = ParcelReader.readHeader(parcel);
                int telemetryVersion = 0;
                int batchPeriod = 0;
                int maxInvocations = 0;
                boolean invocationTelemetryEnabled = false;
                boolean timingTelemetryEnabled = false;
                while (parcel.dataPosition() < telemetryEnd) {
                    int telemetryHeader = parcel.readInt();
                    char telemetryFieldId = (char) telemetryHeader;
                    if (telemetryFieldId == 1) {
                        telemetryVersion = ParcelReader.readIntField(parcel, telemetryHeader);
                    } else if (telemetryFieldId == 2) {
                        invocationTelemetryEnabled = ParcelReader.readBooleanField(parcel, telemetryHeader);
                    } else if (telemetryFieldId == 3) {
                        timingTelemetryEnabled = ParcelReader.readBooleanField(parcel, telemetryHeader);
                    } else if (telemetryFieldId == 4) {
                        batchPeriod = ParcelReader.readIntField(parcel, telemetryHeader);
                    } else if (telemetryFieldId != 5) {
                        ParcelReader.skipUnknownField(parcel, telemetryHeader);
                    } else {
                        maxInvocations = ParcelReader.readIntField(parcel, telemetryHeader);
                    }
                }
                ParcelReader.validateEnd(parcel, telemetryEnd);
                return new RootTelemetryConfiguration(telemetryVersion, invocationTelemetryEnabled, timingTelemetryEnabled, batchPeriod, maxInvocations);
            case 26:
                // Only field 1 is read; every other id is skipped, and the code stays 0 when
                // absent.
                int zzajEnd = ParcelReader.readHeader(parcel);
                int zzajCode = 0;
                while (parcel.dataPosition() < zzajEnd) {
                    int zzajHeader = parcel.readInt();
                    if (((char) zzajHeader) != 1) {
                        ParcelReader.skipUnknownField(parcel, zzajHeader);
                    } else {
                        zzajCode = ParcelReader.readIntField(parcel, zzajHeader);
                    }
                }
                ParcelReader.validateEnd(parcel, zzajEnd);
                return new zzaj(zzajCode);
            case 27:
                // Version uses field id 1000, not a small number; ids 1–4 are code, message,
                // PendingIntent and ConnectionResult. The constructor order differs from the id
                // order.
                int statusEnd = ParcelReader.readHeader(parcel);
                int statusVersion = 0;
                ConnectionResult connectionResult = null;
                PendingIntent pendingIntent = null;
                int statusCode = 0;
                String statusMessage = null;
                while (parcel.dataPosition() < statusEnd) {
                    int statusHeader = parcel.readInt();
                    char statusFieldId = (char) statusHeader;
                    if (statusFieldId != 1) {
                        if (statusFieldId != 2) {
                            if (statusFieldId != 3) {
                                if (statusFieldId != 4) {
                                    if (statusFieldId != 1000) {
                                        ParcelReader.skipUnknownField(parcel, statusHeader);
                                    } else {
                                        statusVersion = ParcelReader.readIntField(parcel, statusHeader);
                                    }
                                } else {
                                    // The nested ConnectionResult is read through its own CREATOR,
                                    // which uses this same class at kind 28.
                                    connectionResult = (ConnectionResult) ParcelReader.readParcelableField(parcel, statusHeader, ConnectionResult.CREATOR);
                                }
                            } else {
                                pendingIntent = (PendingIntent) ParcelReader.readParcelableField(parcel, statusHeader, PendingIntent.CREATOR);
                            }
                        } else {
                            statusMessage = ParcelReader.readStringField(parcel, statusHeader);
                        }
                    } else {
                        statusCode = ParcelReader.readIntField(parcel, statusHeader);
                    }
                }
                ParcelReader.validateEnd(parcel, statusEnd);
                return new Status(statusVersion, statusCode, statusMessage, pendingIntent, connectionResult);
            case 28:
                // Ids 1–4 are version, code, PendingIntent and message; absent ones stay 0 or
                // null.
                int resultEnd = ParcelReader.readHeader(parcel);
                int resultVersion = 0;
                int resultCode = 0;
                PendingIntent resultIntent = null;
                String resultMessage = null;
                while (parcel.dataPosition() < resultEnd) {
                    int resultHeader = parcel.readInt();
                    char resultFieldId = (char) resultHeader;
                    if (resultFieldId != 1) {
                        if (resultFieldId != 2) {
                            if (resultFieldId != 3) {
                                if (resultFieldId != 4) {
                                    ParcelReader.skipUnknownField(parcel, resultHeader);
                                } else {
                                    resultMessage = ParcelReader.readStringField(parcel, resultHeader);
                                }
                            } else {
                                resultIntent = (PendingIntent) ParcelReader.readParcelableField(parcel, resultHeader, PendingIntent.CREATOR);
                            }
                        } else {
                            resultCode = ParcelReader.readIntField(parcel, resultHeader);
                        }
                    } else {
                        resultVersion = ParcelReader.readIntField(parcel, resultHeader);
                    }
                }
                ParcelReader.validateEnd(parcel, resultEnd);
                return new ConnectionResult(resultVersion, resultCode, resultIntent, resultMessage);
            default:
                int featureEnd = ParcelReader.readHeader(parcel);
                // When field 3 is absent the version stays -1, not 0, so an unset version can be
                // told apart from a version of 0.
                long featureVersion = -1;
                String featureName = null;
                int featureLegacyVersion = 0;
                while (parcel.dataPosition() < featureEnd) {
                    int featureHeader = parcel.readInt();
                    char featureFieldId = (char) featureHeader;
                    if (featureFieldId != 1) {
                        if (featureFieldId != 2) {
                            if (featureFieldId != 3) {
                                ParcelReader.skipUnknownField(parcel, featureHeader);
                            } else {
                                // Field 3 must state a size of 8 bytes before its long is read.
                                ParcelReader.checkFieldSize(parcel, featureHeader, 8);
                                featureVersion = parcel.readLong();
                            }
                        } else {
                            featureLegacyVersion = ParcelReader.readIntField(parcel, featureHeader);
                        }
                    } else {
                        featureName = ParcelReader.readStringField(parcel, featureHeader);
                    }
                }
                ParcelReader.validateEnd(parcel, featureEnd);
                return new Feature(featureName, featureLegacyVersion, featureVersion);
        }
        return streamKey;
    }
}
