package com.Renrivo.android.slitte.privatechaynsspace.models

class ChaynsSpaceInvalidDataException(message: String) : Exception(message)
