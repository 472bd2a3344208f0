/*
 * Maps integer codes to app categories: the static block fills a sparse array keyed by each
 * constant's code, and fromCode looks codes up there, falling back to Unknown.
 */
package app.scan;

import android.util.SparseArray;

import java.util.HashMap;

public enum AppCategory {
   Unknown(0),
   Games(1),
   Tools(2),
   Adult(3);

   private static final SparseArray<AppCategory> BY_CODE = new SparseArray();
   final int code;

   private AppCategory(int code) {
      this.code = code;
   }

   /**
    * Any code without a constant, such as 7 or -1, returns Unknown rather than null.
    */
   public static AppCategory fromCode(int code) {
      AppCategory category = (AppCategory)BY_CODE.get(code);
      if(category == null) {
         category = Unknown;
      }

      return category;
   }

   static {
      HashMap byName = new HashMap() {
         {
            this.put("Unknown", AppCategory.Unknown);
            this.put("Games", AppCategory.Games);
            this.put("Tools", AppCategory.Tools);
            this.put("Adult", AppCategory.Adult);
         }
      };
      AppCategory[] categories = values();
      int count = categories.length;

      for(int index = 0; index < count; ++index) {
         AppCategory category = categories[index];
         BY_CODE.put(category.code, category);
      }

   }
}
