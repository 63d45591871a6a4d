package android.support.v4.g.a;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

public class e {
   private static final c a;
   private AccessibilityRecord b;

   static {
      // Chosen once when the class loads: API 16 and up gets b, API 15 gets a, and older releases
      // get c, whose methods do nothing.
      if (Build.VERSION.SDK_INT >= 16) {
         a = new b();
      } else if (Build.VERSION.SDK_INT >= 15) {
         a = new a();
      } else {
         a = new c();
      }
   }

   /**
    * Sets the record's maximum horizontal scroll on API 15 and up. On older releases the call is
    * silently ignored.
    */
   public static void a(AccessibilityRecord record, int value) {
      a.a(record, value);
   }

   public static void b(AccessibilityRecord record, int value) {
      a.b(record, value);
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
         e that = (e)other;
         if(this.b == null) {
            if(that.b != null) {
               return false;
            }
         } else if(!this.b.equals(that.b)) {
            return false;
         }

         return true;
      }
   }

   @Deprecated
   public int hashCode() {
      int hash;
      if(this.b == null) {
         hash = 0;
      } else {
         hash = this.b.hashCode();
      }

      return hash;
   }

   /**
    * Adds nothing to a, so API 16 and later behave exactly like API 15.
    */
   static class b extends e.a {
   }

   static class a extends e.c {
      public void a(AccessibilityRecord record, int value) {
         record.setMaxScrollX(value);
      }

      public void b(AccessibilityRecord record, int value) {
         record.setMaxScrollY(value);
      }
   }

   /**
    * Fallback below API 15. Calls are dropped rather than reaching setters that those releases
    * lack.
    */
   static class c {
      public void a(AccessibilityRecord record, int value) {
      }

      public void b(AccessibilityRecord record, int value) {
      }
   }
}
