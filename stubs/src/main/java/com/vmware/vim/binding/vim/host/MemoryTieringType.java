package com.vmware.vim.binding.vim.host;

/**
 * Stand-in for the server's host memory tiering types.
 */
public enum MemoryTieringType {
   noTiering, hardwareTiering, softwareTiering
}
