package de.melbetor.festivalapp
