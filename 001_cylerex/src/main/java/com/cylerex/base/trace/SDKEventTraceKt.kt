package com.cylerex.base.trace
