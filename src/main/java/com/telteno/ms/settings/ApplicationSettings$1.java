package com.telteno.ms.settings;

import java.util.HashSet;

import core.ParameterizedTypeHolder;

public class ApplicationSettings$1 extends ParameterizedTypeHolder<HashSet<String>> {
   private ApplicationSettings settings;

   public ApplicationSettings$1(ApplicationSettings settings) {
      this.settings = settings;
   }
}
