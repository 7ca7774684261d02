/*
 * Browser modes; Files.onEntryTapped picks opening, organizing or export selection from them.
 */
package com.qualenix.utils;

public enum FileBrowserStates
{
  eFileBrowserNormal,
  eFileBrowserOrganize,
  eFileBrowserExport
}
