package android.support.v4.view.accessibility;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

public class AccessibilityRecordCompat {
   private static final BaseImpl IMPL;
   private AccessibilityRecord mRecord;

   static {
      // Chosen once when the class loads: API 16 and up gets the JellyBean implementation, API 15
      // the IcsMr1 one, and older releases the stub, whose methods do nothing.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
         IMPL = new JellyBeanImpl();
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
         IMPL = new IcsMr1Impl();
      } else {
         IMPL = new BaseImpl();
      }
   }

   /**
    * Sets the record's maximum horizontal scroll on API 15 and up. On older releases the call is
    * silently ignored.
    */
   public static void setMaxScrollX(AccessibilityRecord record, int value) {
      IMPL.setMaxScrollX(record, value);
   }

   public static void setMaxScrollY(AccessibilityRecord record, int value) {
      IMPL.setMaxScrollY(record, value);
   }

   @Deprecated
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(other == null) {
         return false;
      } else if(this.getClass() != other.getClass()) {
         return false;
      } else {
         AccessibilityRecordCompat that = (AccessibilityRecordCompat)other;
         if(this.mRecord == null) {
            if(that.mRecord != null) {
               return false;
            }
         } else if(!this.mRecord.equals(that.mRecord)) {
            return false;
         }

         return true;
      }
   }

   @Deprecated
   public int hashCode() {
      int hash;
      if(this.mRecord == null) {
         hash = 0;
      } else {
         hash = this.mRecord.hashCode();
      }

      return hash;
   }

   /**
    * Adds nothing to the IcsMr1 implementation, so API 16 and later behave exactly like API 15.
    */
   static class JellyBeanImpl extends IcsMr1Impl {
   }

   static class IcsMr1Impl extends BaseImpl {
      public void setMaxScrollX(AccessibilityRecord record, int value) {
         record.setMaxScrollX(value);
      }

      public void setMaxScrollY(AccessibilityRecord record, int value) {
         record.setMaxScrollY(value);
      }
   }

   /**
    * Fallback below API 15. Calls are dropped rather than reaching setters that those releases
    * lack.
    */
   static class BaseImpl {
      public void setMaxScrollX(AccessibilityRecord record, int value) {
      }

      public void setMaxScrollY(AccessibilityRecord record, int value) {
      }
   }
}
