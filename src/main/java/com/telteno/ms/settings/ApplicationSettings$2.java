package com.telteno.ms.settings;

import java.util.HashSet;

import core.ParameterizedTypeHolder;

public class ApplicationSettings$2 extends ParameterizedTypeHolder<HashSet<String>> {
   private ApplicationSettings settings;

   public ApplicationSettings$2(ApplicationSettings settings) {
      this.settings = settings;
   }
}
