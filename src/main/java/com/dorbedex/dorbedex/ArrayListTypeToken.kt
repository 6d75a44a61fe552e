package com.dorbedex.dorbedex

import app.card.Card
import com.google.gson.reflect.TypeToken

// For building card list from JSON
class ArrayListTypeToken : TypeToken<ArrayList<Card>>()
