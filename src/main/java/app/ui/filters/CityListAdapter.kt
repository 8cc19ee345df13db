/*
 * Backs a city search dropdown. CityFilter narrows the city list by name and orders the matches by
 * distance to targetLocation on the filter's worker thread. publishResults then swaps those
 * matches into filteredCityList and refreshes the view. Count, item and row lookups read only
 * filteredCityList, never the list handed to ArrayAdapter, so no rows appear until the first
 * filter pass publishes.
 */
package app.ui.filters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import java.util.Locale
import meteor.test.and.grade.internet.connection.speed.R
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.City
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.CityListFilter
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.CityNameFilter
import meteor.test.and.grade.internet.connection.speed.feature.coveragemap.domain.DistanceComparator

class CityListAdapter(context: Context, private val cityListFilter: CityListFilter) :
    ArrayAdapter<City>(context, R.layout.search_view_result_row, cityListFilter.cities) {

    /**
     * Holds the last published filter result. It is empty until the filter first publishes, so
     * getCount returns 0 before that.
     */
    private val filteredCityList = ArrayList<City>()

    private val lock = Any()

    /**
     * Reference point for the distance ordering. It is read at the start of each filter pass, so
     * set it before filtering to get the expected order.
     */
    var targetLocation: LatLng = LatLng(0.0, 0.0)

    inner class CityFilter : Filter() {
        override fun convertResultToString(resultValue: Any?): CharSequence {
            return (resultValue as City).name
        }

        override fun performFiltering(constraints: CharSequence?): FilterResults {
            // The query is lowercased with a fixed locale and trimmed before it reaches
            // CityNameFilter.
            val searchString = constraints.toString().lowercase(Locale.US).trim()

            val results = ArrayList<City>()
            // Only this block takes the lock, so overlapping filter passes read
            // cityListFilter.cities one at a time.
            synchronized(lock) {
                results.addAll(
                    cityListFilter.cities
                        .asSequence()
                        .filter(CityNameFilter(searchString))
                        .sortedWith(DistanceComparator(targetLocation))
                        .toList()
                )
            }

            return FilterResults().apply {
                values = results
                count = results.size
            }
        }

        override fun publishResults(constraints: CharSequence?, result: FilterResults) {
            filteredCityList.clear()
            // Replaces the whole list rather than appending to it, then notifies so the dropdown
            // redraws with the new count.
            filteredCityList.addAll(result.values as ArrayList<City>)
            notifyDataSetChanged()
        }
    }

    /**
     * Overrides ArrayAdapter's own storage so the adapter reports only the filtered cities.
     */
    override fun getCount() = filteredCityList.size

    override fun getItem(position: Int): City = filteredCityList[position]

    /**
     * Reuses convertView when one is given. Each row shows the name and country of the city at
     * that position in filteredCityList.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        (
            convertView 
                ?: LayoutInflater.from(parent.context)
                    .inflate(R.layout.search_view_result_row, parent, false)
            ).apply {
            val cityNameTextView = findViewById<TextView>(R.id.cityNameTextView)
            val countryNameTextView = findViewById<TextView>(R.id.countryNameTextView)

            filteredCityList[position].let {
                cityNameTextView.text = it.name
                countryNameTextView.text = it.country
            }
        }

    /**
     * Each call returns a new CityFilter, but every instance shares the adapter's lock and
     * filteredCityList.
     */
    override fun getFilter() = CityFilter()
}
